/*
 * Robolectric tests that drive a Keyboard helper with space-separated key tokens in a field with
 * sentence capitals, then check the field text and the candidate rows, where the bracketed row is
 * the current one. They cover composing, choosing a row, cycling punctuation, delete, a codeword
 * with no words and long press removal. JUnit builds a new instance for each test, so each one
 * starts from an empty field.
 */
package net.talteren.wkt9

import android.text.InputType
import kotlinx.coroutines.runBlocking
import net.talteren.wkt9.db.AppDatabase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Job 4: predictive Word mode in a field with sentence capitals.
 */
@RunWith(RobolectricTestRunner::class)
class WordTest {
    /**
     * The sentence-cap flag makes the first word, and any word after a full stop, start with a
     * capital.
     */
    private val keyboard = Keyboard(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)

    private fun text() = keyboard.field.text.toString()

    @Test
    fun wordsAreComposedChosenAndCommitted() {
        keyboard.type("4 3 5 5 6")
        assertEquals("Hello", text())
        assertEquals(listOf("[Hello]"), keyboard.rows())
        keyboard.type("0 0 4 6 6 3")
        assertEquals("Hello. Good", text())
        // The second 0 turns the space into a full stop, as the next test shows, so Good starts a
        // sentence and every row is capitalised.
        assertEquals(listOf("[Good]", "Home", "Gone", "Honest", "Immediately"), keyboard.rows())
        // @1 picks the row at index 1, putting Home in place of Good.
        keyboard.type("@1")
        assertEquals("Hello. Home", text())
        keyboard.type("0 4 6 6 3")
        // The committed word was shown capitalised and still gained weight.
        assertEquals("Hello. Home home", text())
        assertEquals(listOf("[home]", "good", "gone", "honest", "immediately"), keyboard.rows())
    }

    @Test
    fun spaceCyclesThePunctuation() {
        keyboard.type("4 3 5 5 6 0")
        // Each of seven more presses of 0 replaces the mark after Hello, and the seventh brings
        // back a plain space.
        val marks = (1..7).map { keyboard.type("0"); text().removePrefix("Hello") }
        assertEquals(listOf(". ", "? ", "! ", ", ", ": ", "; ", " "), marks)
        assertEquals(7, keyboard.rows().size)
    }

    @Test
    fun deleteShortensTheCodewordThenUndoesTheWordThenDeletes() {
        // The trailing DEL drops a digit, leaving codeword 466, yet the field still shows the
        // whole word good.
        keyboard.type("4 3 5 5 6 0 4 6 6 3 DEL")
        assertEquals("Hello good", text())
        assertEquals("[good]", keyboard.rows().first())
        keyboard.type("DEL DEL")
        assertEquals("Hello hello", text())
        keyboard.type("DEL")
        // With one digit left, DEL removes the whole composing word instead of that digit.
        assertEquals("Hello ", text())
        keyboard.type("DEL DEL")
        assertEquals("Hell", text())

        // Delete with the caret moved back takes the character before it.
        keyboard.type("DEL DEL DEL DEL 4 3 5 5 6 0 0 RIGHT")
        // Caret 6 sits just after the full stop of "Hello. ", so this DEL removes the stop and
        // leaves "Hello ".
        keyboard.moveCaret(6)
        keyboard.type("DEL")
        keyboard.moveCaret(6)
        // The new word no longer starts a sentence, so 43 gives lower case hello.
        keyboard.type("4 3")
        assertEquals("Hello hello", text())
    }

    @Test
    fun codewordWithoutWordsKeepsTheBarUntilDelete() {
        keyboard.type("2 2 2")
        val bar = keyboard.rows()
        // The longer codeword has no words, so the field and bar stay as they were for 222.
        keyboard.type("2 2 2")
        assertEquals(bar, keyboard.rows())
        assertEquals("Back", text())
        keyboard.type("DEL 2 2")
        assertEquals(bar, keyboard.rows())
        // Space commits the shown word even though the last codeword has none.
        keyboard.type("0")
        assertEquals("Back ", text())
    }

    @Test
    fun longPressOnARowRemovesThatWord() {
        keyboard.type("4 6 6 3 @1~")
        assertEquals(listOf("[Good]", "Gone", "Honest", "Immediately"), keyboard.rows())
        val words = AppDatabase.getInstance(keyboard.service).getWordDao()
        // The pattern 4663% with limit 10 shows that home is gone from the stored words as well.
        assertEquals(listOf("good", "gone", "honest", "immediately"), runBlocking { words.findCandidates("4663%", 10) }.map { it.word })
        // After the space the bar holds punctuation, and long pressing row 1 there leaves the text
        // and all seven rows.
        keyboard.type("0 @1~")
        assertEquals("Good ", text())
        assertEquals(7, keyboard.rows().size)
        // Good did not end a sentence, so the stays lower case.
        keyboard.type("8 4 3")
        assertEquals("Good the", text())
    }
}
