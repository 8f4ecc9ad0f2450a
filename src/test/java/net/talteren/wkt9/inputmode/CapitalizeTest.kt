/*
 * Unit tests of Capitalize, built from an input-type cap flag or from null, check its three
 * helpers. text reworks a whole string, word changes only the first letter of a word, and
 * character picks a case from a sentence-start flag and a word-start flag. With null, text and
 * character give lower case, but word leaves its input as it is.
 */
package net.talteren.wkt9.inputmode

import android.text.InputType
import org.junit.Assert.assertEquals
import org.junit.Test

class CapitalizeTest {
    private val sentences = Capitalize(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
    private val words = Capitalize(InputType.TYPE_TEXT_FLAG_CAP_WORDS)
    private val characters = Capitalize(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
    private val off = Capitalize(null)

    @Test
    fun textCapitalisesEachStartOfItsMode() {
        // Sentence mode lowercases the rest, so hI becomes Hi, and yo gains a capital after the !
        // but man does not after the comma.
        assertEquals("Hi there! Yo, man", sentences.text("hI there! yo, man"))
        assertEquals("Hi There. Yo", words.text("hi there. yo"))
        assertEquals("HI YO", characters.text("hi yo"))
        assertEquals("hi yo", off.text("Hi Yo"))
    }

    @Test
    fun wordCapitalisesOnlyItsFirstLetterAndOnlyWhereTheModeSays() {
        // Letters after the first are kept as given, so iPhone changes only at a sentence start.
        assertEquals("iPhone", sentences.word("iPhone", sentenceStart = false))
        assertEquals("IPhone", sentences.word("iPhone", sentenceStart = true))
        assertEquals("Good", words.word("good", sentenceStart = false))
        assertEquals("GOOD", characters.word("good", sentenceStart = false))
        assertEquals("Good", off.word("Good", sentenceStart = true))
    }

    @Test
    fun characterFollowsTheStarts() {
        // Each pair is (sentence start, word start), and sentence mode capitalises only on the
        // first.
        assertEquals(listOf("A", "a", "a"), listOf(true to false, false to true, false to false).map { (sentence, word) ->
            sentences.character('a', sentence, word)
        })
        // Word mode capitalises on either flag.
        assertEquals(listOf("A", "A", "a"), listOf(true to false, false to true, false to false).map { (sentence, word) ->
            words.character('a', sentence, word)
        })
        assertEquals("A", characters.character('a', false, false))
        assertEquals("a", off.character('A', true, true))
    }
}
