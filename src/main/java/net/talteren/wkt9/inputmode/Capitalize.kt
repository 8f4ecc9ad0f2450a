package net.talteren.wkt9.inputmode

import android.text.InputType
import java.util.Locale

/**
 * capMode is expected to be a TYPE_TEXT_FLAG_CAP_* value. Null or any other value means no
 * capitalization.
 */
class Capitalize(
    private val capMode: Int?,
    private val sentenceDelimiters: List<Char> = listOf('.', '!', '?')
) {
    // Handler for phrase spanning multiple words
    fun text(original: String): String {
        // Example: in sentence mode "hi. yo" becomes "Hi. Yo". In word mode "hi yo" becomes "Hi
        // Yo". Letters not at a start are lowercased.
        var capitalized = original

        var firstCharStart = 0  // Start index for next replacement object

        var sentenceStart = false
        var wordStart = false

        original.forEach { char ->
            val firstCharEnd = firstCharStart + 1  // End index for current character

            // Run sentence start check
            if (firstCharStart == 0) {
                sentenceStart = true
            }

            // Capitalize letter
            if (char.isLetter()) {
                val replacement = character(char, sentenceStart, wordStart)

                // Replace the character at the current index
                capitalized = capitalized.replaceRange(firstCharStart, firstCharEnd, replacement)

                // Both flags reset after any letter, so only the first letter after a delimiter or
                // space is affected.
                sentenceStart = false
                wordStart = false
            } else {
                // If we come across the end of a sentence, make sure to capitalize the next letter
                if (sentenceDelimiters.contains(char)) {
                    sentenceStart = true
                }

                // If we come across the start of the next word, we need to look out for the next letter only.
                // This is not relevant in sentence mode
                if (char.isWhitespace()) {
                    // Both flags stay set across runs of spaces and delimiters until the next
                    // letter.
                    wordStart = true
                }
            }

            // Continue loop to next character
            firstCharStart = firstCharEnd
        }

        return capitalized
    }

    // Handler for words encountered one by one
    fun word(word: String, sentenceStart: Boolean): String {
        var capitalized = word

        if (capMode == InputType.TYPE_TEXT_FLAG_CAP_SENTENCES) {
            // Only capitalize word if we are at the start of a sentence
            if (sentenceStart && capitalized.isNotEmpty()) {
                // Only the first character changes. The rest keeps its case, unlike character(),
                // which lowercases.
                capitalized = capitalized[0].toString().uppercase() + capitalized.substring(1)
            }
        } else if (capMode == InputType.TYPE_TEXT_FLAG_CAP_WORDS) {
            if (capitalized.isNotEmpty()) {
                capitalized = capitalized[0].toString().uppercase() + capitalized.substring(1)
            }
        } else if (capMode == InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS) {
            capitalized = word.uppercase(Locale.ROOT)
        }

        return capitalized
    }

    // Handler for individual characters
    fun character(char: Char, sentenceStart: Boolean, wordStart: Boolean): String {
        when (capMode) {
            InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS -> return char.uppercase()
            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES -> {
                // Only the first character of a sentence is capitalized
                if (sentenceStart) return char.uppercase()
            }
            InputType.TYPE_TEXT_FLAG_CAP_WORDS -> {
                // The first character of every word is capitalized
                if (sentenceStart || wordStart) return char.uppercase()
            }
        }

        // With no matching mode, or a letter not at a start, the result is lowercase.
        return char.lowercase()
    }
}
