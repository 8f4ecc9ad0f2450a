/*
 * Immutable pair of flags for cursor at word or sentence start.
 */
package net.talteren.wkt9.inputmode

data class CursorPositionInfo(
    val startWord: Boolean,
    val startSentence: Boolean
)
