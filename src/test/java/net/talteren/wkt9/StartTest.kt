/*
 * Checks start-up and mode choice. The input view shows its suggestion area once the word list is
 * loaded, and a second service start loads no words again. Each field type picks a mode and icon,
 * a new field begins at its own caret and text, and every listed text variation picks Letter mode.
 * Icons are compared by resource entry name, so a wrong mode or case shows up as a different name.
 */
package net.talteren.wkt9

import android.text.InputType
import android.view.View
import kotlinx.coroutines.runBlocking
import net.talteren.wkt9.db.AppDatabase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * Jobs 1 and 2: the keyboard starts, and each field chooses its mode.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun keyboardStartsWithItsViewAndTheWordsLoadedOnce() {
        val keyboard = Keyboard(InputType.TYPE_CLASS_TEXT)
        val view = keyboard.view
        // By now the constructor has waited for the "initialized" setting, so the loading and
        // message areas must already be hidden.
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.suggestion_container).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.loading_container).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.message_container).visibility)
        val words = AppDatabase.getInstance(keyboard.service).getWordDao()
        // 43556 is the code of "hello" on the keypad; asking for up to 10 candidates lets a
        // duplicate row show up.
        assertEquals(listOf("hello"), runBlocking { words.findCandidates("43556", 10) }.map { it.word })

        // A second service runs its start-up again; the loop waits for its log line, and the count
        // of 1 afterwards shows that nothing was inserted twice.
        Robolectric.buildService(WKT9::class.java).create()
        while (ShadowLog.getLogsForTag("WKT9").none { it.msg == "Word database already initialized" }) Thread.sleep(10)
        assertEquals(1, runBlocking { words.findCandidates("43556", 10) }.size)
    }

    @Test
    fun fieldChoosesTheModeAndItsIcon() {
        val text = InputType.TYPE_CLASS_TEXT
        val keyboard = Keyboard(text)
        // The cases run in order on one keyboard, so each focus starts from the mode the previous
        // case left; the URI field enters Letter mode and the plain text field after it keeps it.
        val cases = listOf(
            text to "word_en_us_lower",
            (text or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES) to "word_en_us_cap",
            InputType.TYPE_CLASS_NUMBER to "numeric_en_us_num",
            InputType.TYPE_CLASS_PHONE to "numeric_en_us_num",
            InputType.TYPE_CLASS_DATETIME to "numeric_en_us_num",
            InputType.TYPE_NULL to "idle_en_us_na",
            (text or InputType.TYPE_TEXT_VARIATION_URI) to "alpha_en_us_lower",
            // Letter mode stays once active.
            text to "alpha_en_us_lower"
        )
        assertEquals(cases.map { it.second }, cases.map { (type, _) ->
            keyboard.focus(type)
            keyboard.iconName()
        })

        // A text field in the dialer package still gets the numeric icon, so the package can
        // override the input type.
        keyboard.focus(text, "com.android.dialer")
        assertEquals(R.drawable.numeric_en_us_num, keyboard.icon())
    }

    @Test
    fun aNewFieldStartsAtItsOwnCaretAndText() {
        val keyboard = Keyboard(InputType.TYPE_CLASS_TEXT)
        // "4 3 0" types "he " into the first field; the new field then gets "he" after its own
        // "ok", so nothing from the earlier field carries over.
        keyboard.type("4 3 0")
        keyboard.focus(InputType.TYPE_CLASS_TEXT, text = "ok")
        keyboard.type("4 3")
        assertEquals("okhe", keyboard.field.text.toString())
        // A mode key right away hands on the new field's caret.
        keyboard.focus(InputType.TYPE_CLASS_TEXT, text = "ok")
        // # goes from Word to Letter mode, and the g lands after "ok", so the caret from focus is
        // used at once.
        keyboard.type("# 4 _")
        assertEquals("okg", keyboard.field.text.toString())
    }

    @Test
    fun everyLetterVariationChoosesLetterMode() {
        val keyboard = Keyboard(InputType.TYPE_CLASS_TEXT)
        for (variation in listOf(
            InputType.TYPE_TEXT_VARIATION_PASSWORD, InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
            InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD, InputType.TYPE_TEXT_VARIATION_URI,
            InputType.TYPE_TEXT_VARIATION_PERSON_NAME, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
            InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS, InputType.TYPE_TEXT_VARIATION_FILTER,
            InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS
        )) {
            // A number field first takes the keyboard out of Letter mode, so each variation has to
            // choose Letter mode by itself instead of keeping it.
            keyboard.focus(InputType.TYPE_CLASS_NUMBER)
            keyboard.focus(InputType.TYPE_CLASS_TEXT or variation)
            assertEquals("variation $variation", R.drawable.alpha_en_us_lower, keyboard.icon())
        }
    }
}
