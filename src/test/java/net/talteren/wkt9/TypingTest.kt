/*
 * Checks how keys are split between WKT9 and the field, along with Number mode, Idle mode, and the
 * mode and cap keys. received attaches a listener that logs the down events reaching the field.
 * This lets a test tell which keys WKT9 passed on and which it consumed. Icon names read after
 * each key show the mode or cap state that key reached.
 */
package net.talteren.wkt9

import android.content.Intent
import android.text.InputType
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/**
 * Jobs 3, 6, 7 and 8: key routing, Number and Idle mode, and switching modes.
 */
@RunWith(RobolectricTestRunner::class)
class TypingTest {
    /**
     * The listener belongs to the current field only, so a test must attach a new one after focus,
     * as the Idle test does.
     */
    private fun received(keyboard: Keyboard) = mutableListOf<Int>().also { codes ->
        keyboard.field.setOnKeyListener { _, code, event ->
            if (event.action == KeyEvent.ACTION_DOWN) codes.add(code)
            // Returning false lets the field still handle each key after it is logged.
            false
        }
    }

    @Test
    fun keysRunTheirMappingsAndPassOnWhatTheyDoNotConsume() {
        val keyboard = Keyboard(InputType.TYPE_CLASS_TEXT)
        val received = received(keyboard)
        // Word mode turns 4 6 6 3 into "good"; LEFT's mapping does not consume, so it reaches the
        // field once, the bar empties and no text stays selected.
        keyboard.type("4 6 6 3 LEFT")
        assertEquals(listOf(KeyEvent.KEYCODE_DPAD_LEFT), received)
        assertEquals(emptyList<String>(), keyboard.rows())
        assertEquals(keyboard.field.selectionStart, keyboard.field.selectionEnd)
        keyboard.field.setSelection(4)
        // Caret 4 is the end of "good": the long press of 5 types the digit, and A has no Key
        // entry, so it passes to the field unchanged and types a.
        keyboard.type("5~ A")
        assertEquals("good5a", keyboard.field.text.toString())
        assertEquals(listOf(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_A), received)
    }

    @Test
    fun numberModeTypesDigitsAndTheChosenMark() {
        val keyboard = Keyboard(InputType.TYPE_CLASS_PHONE)
        // A phone field starts in Number mode: 4 and 2 are typed as digits, and DEL removes the 2.
        keyboard.type("4 2 DEL")
        assertEquals("4", keyboard.field.text.toString())
        // A long # in Number mode fires its afterLongDown mapping, the SPACE command, which
        // inserts " ".
        keyboard.type("#~")
        assertEquals("4 ", keyboard.field.text.toString())
        // Tapping row 4 replaces the second long press's space with ", ", which the bar then marks
        // as current; 5 follows it.
        keyboard.type("#~ @4 5")
        assertEquals("4, 5", keyboard.field.text.toString())
        assertEquals(listOf(" ", ". ", "? ", "! ", "[, ]", ": ", "; "), keyboard.rows())
    }

    @Test
    fun idleModeDialsWithTheOverlayPermissionAndSendsKeys() {
        // TYPE_NULL picks Idle mode, and camera2 is one of the packages for which CENTER means
        // CAMERA.
        val keyboard = Keyboard(InputType.TYPE_NULL, "com.android.camera2")
        var received = received(keyboard)
        // Without the overlay permission CALL starts nothing; once it is granted, CALL opens a
        // tel: view.
        keyboard.type("CALL")
        assertEquals(null, shadowOf(keyboard.service).nextStartedActivity)
        ShadowSettings.setCanDrawOverlays(true)
        keyboard.type("CALL CENTER 7")
        val dial = shadowOf(keyboard.service).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "tel:", dial.action to dial.data.toString())
        // CALL is consumed in Idle mode and never reaches the field, CENTER arrives as the camera
        // key, and 7 arrives as itself.
        assertEquals(listOf(KeyEvent.KEYCODE_CAMERA, KeyEvent.KEYCODE_7), received)

        // In another package no CENTER mapping matches, so the key reaches the field as itself.
        keyboard.focus(InputType.TYPE_NULL)
        received = received(keyboard)
        keyboard.type("CENTER")
        assertEquals(listOf(KeyEvent.KEYCODE_DPAD_CENTER), received)
    }

    @Test
    fun modeKeysCycleTheModesBothWays() {
        val keyboard = Keyboard(InputType.TYPE_CLASS_TEXT)
        keyboard.type("4 6 6 3")
        // # cycles Word, Letter, Number and back to Word, keeping "good" and clearing the bar.
        val forward = listOf("#", "#", "#").map { keyboard.type(it); keyboard.iconName() }
        assertEquals("good", keyboard.field.text.toString())
        assertEquals(emptyList<String>(), keyboard.rows())
        // B4 walks the same cycle the other way.
        val backward = listOf("B4", "B4", "B4").map { keyboard.type(it); keyboard.iconName() }
        assertEquals(listOf("alpha_en_us_lower", "numeric_en_us_num", "word_en_us_lower"), forward)
        assertEquals(listOf("numeric_en_us_num", "alpha_en_us_lower", "word_en_us_lower"), backward)
    }

    @Test
    fun capModeCyclesBothWaysInWordMode() {
        val keyboard = Keyboard(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
        // The icon is recorded after each key, so the list shows the whole cap cycle in both
        // directions.
        val icons = listOf("*", "*", "*", "B2", "B2", "B2", "B2").map { keyboard.type(it); keyboard.iconName() }
        assertEquals(listOf("word_en_us_cap", "word_en_us_upper", "word_en_us_lower", "word_en_us_upper",
            "word_en_us_cap", "word_en_us_cap", "word_en_us_lower"), icons)
        // After the last B2 the mode is lower; one more B2 reaches upper, so 4 6 6 3 types "GOOD".
        keyboard.type("B2 4 6 6 3")
        assertEquals("GOOD", keyboard.field.text.toString())
    }
}
