/*
 * Pairs startWord and startSentence as one immutable value with data-class equality.
 */
package net.talteren.wkt9.inputmode

data class TextPositionInfo(
        val startWord: Boolean,
        val startSentence: Boolean
)
