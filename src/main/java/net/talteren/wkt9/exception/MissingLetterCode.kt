/*
 * Exception type that carries only a message.
 */
package net.talteren.wkt9.exception

class MissingLetterCode(message: String) : Exception(message)
