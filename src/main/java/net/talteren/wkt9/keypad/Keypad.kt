package net.talteren.wkt9.keypad

import net.talteren.wkt9.exception.MissingLetterCode

class Keypad(private val letters: Map<Key, String>, private val digits: Map<Key, Char>) {
    /**
     * The digits that type the word, whatever its case: "Hello" gives "43556".
     */
    fun getCodeForWord(word: String): String = word.lowercase().map { char ->
        letters.entries.find { char in it.value }?.let { digits[it.key] }
            ?: throw MissingLetterCode("No key types '$char' in \"$word\"")
    }.joinToString("")
}
