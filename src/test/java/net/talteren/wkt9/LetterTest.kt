/*
 * Checks multi-tap Letter mode through the Keyboard harness. Repeated taps of one key cycle its
 * letters in the field while the bar lists them, and a pause commits the letter. The tests also
 * cover how the cap mode sets both case and icon, how DEL either undoes a pending letter or
 * deletes a character, and how a space stores the finished word so that Word mode offers it later.
 */
package net.talteren.wkt9

import android.text.InputType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Job 5: multi-tap Letter mode.
 */
@RunWith(RobolectricTestRunner::class)
class LetterTest {
    /**
     * A password field starts in Letter mode, so these tests need no mode key before typing.
     */
    private val password = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

    @Test
    fun repeatedPressesCycleTheLettersAndAPauseCommitsThem() {
        val keyboard = Keyboard(password)
        keyboard.type("4 4")
        assertEquals("h", keyboard.field.text.toString())
        // The bar lists the key's letters with the current one in brackets: two taps of 4 leave h
        // in the field and show g, [h], i.
        assertEquals(listOf("g", "[h]", "i"), keyboard.rows())
        keyboard.type("_ 3 3 _ 5 5 5 _ 5 5 5 _ 6 6 6 _")
        assertEquals("hello", keyboard.field.text.toString())
        // After the last pause no letter is pending, so the bar is empty.
        assertEquals(emptyList<String>(), keyboard.rows())
    }

    @Test
    fun afterThePauseTheSameKeyStartsANewLetter() {
        val keyboard = Keyboard(password)
        // The pause ends the first h, so the next two taps of 4 start a new letter instead of
        // cycling on to i.
        keyboard.type("4 4 _ 4 4")
        assertEquals("hh", keyboard.field.text.toString())
        keyboard.type("_ 4 4 4")
        assertEquals("hhi", keyboard.field.text.toString())
    }

    @Test
    fun capitalsFollowTheCapModeAndTheIconFollowsThem() {
        val keyboard = Keyboard(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
        keyboard.type("#")
        // Each step ends with a pause and then reads the icon; the first G comes from the sentence
        // start, yet the icon right after it is already lower.
        val steps = listOf("4 _", "4 _", "* 0 4 _", "* 4 _", "* 4 _", "B2 4 _").map {
            keyboard.type(it)
            keyboard.iconName()
        }
        assertEquals("Gg GGgG", keyboard.field.text.toString())
        assertEquals(listOf("alpha_en_us_lower", "alpha_en_us_lower", "alpha_en_us_lower", "alpha_en_us_upper",
            "alpha_en_us_lower", "alpha_en_us_upper"), steps)
    }

    @Test
    fun deleteUndoesTheLetterOrDeletesACharacter() {
        val keyboard = Keyboard(password)
        // The DEL takes back the pending g and leaves the committed h; the next DEL deletes that h
        // from the field.
        keyboard.type("4 4 _ 4 DEL")
        assertEquals("h", keyboard.field.text.toString())
        keyboard.type("DEL")
        assertEquals("", keyboard.field.text.toString())

        // Delete with the caret moved back takes the character before it.
        val sentences = Keyboard(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
        sentences.type("# 4 4 _ 4 4 4 _ 0 0 RIGHT")
        // The text is "Hi" plus two spaces; caret 3 sits between them, so DEL removes the first
        // space and leaves "Hi ", and the caret is then put back at its end.
        sentences.moveCaret(3)
        sentences.type("DEL")
        sentences.moveCaret(3)
        sentences.type("4 _")
        assertEquals("Hi g", sentences.field.text.toString())
    }

    @Test
    fun spaceStoresTheFinishedWordForWordMode() {
        val keyboard = Keyboard(password)
        // Each 0 is a space that ends the word "hh", so the same word is finished twice.
        keyboard.type("4 4 _ 4 4 _ 0 4 4 _ 4 4 _ 0")
        assertEquals("hh hh ", keyboard.field.text.toString())
        // B4 steps back from Letter to Word mode, where 4 4 finds the stored hh first.
        keyboard.type("B4 4 4")
        assertEquals("hh hh hh", keyboard.field.text.toString())
        // Typed twice, stored once.
        assertEquals(listOf("[hh]", "his"), keyboard.rows().take(2))
    }
}
