/*
 * Tests of Keypad, which turns a word into its digit codeword, and of the key command mappings,
 * which are matched by event, input mode, package name, alt, ctrl and repeat count. The helpers
 * run match with alt and ctrl false. They read either the matched commands or the consume value of
 * the last mapping that overrides it. Further checks cover which keys have long-down mappings and
 * the lookup from Android key codes.
 */
package net.talteren.wkt9.keypad

import net.talteren.wkt9.exception.MissingLetterCode
import net.talteren.wkt9.inputmode.InputMode
import org.junit.Assert.assertEquals
import org.junit.Test

class KeypadTest {
    private val keypad = Keypad(KeyLayout.en_US, KeyLayout.numeric)

    private fun commands(key: Key, event: Event, mode: InputMode, packageName: String = "com.example.app") =
        key.mappings.match(event, mode, packageName, false, false).map { it.command }

    /**
     * Only the last matching mapping with overrideConsume decides, and null means that no matching
     * mapping overrides it.
     */
    private fun consumes(key: Key, event: Event, mode: InputMode) =
        key.mappings.match(event, mode, "com.example.app", false, false).lastOrNull { it.overrideConsume }?.consume

    @Test
    fun codeForWordIgnoresCase() {
        assertEquals("43556", keypad.getCodeForWord("Hello"))
        // The apostrophe is on key 1, so "don'" gives 3661, and case plays no part.
        assertEquals("3661", keypad.getCodeForWord("don'"))
    }

    @Test(expected = MissingLetterCode::class)
    fun characterOfNoKeyThrows() {
        // é is on no key of either layout, so no code can be built.
        keypad.getCodeForWord("café")
    }

    @Test
    fun matchFollowsEventModeAndPackage() {
        // Every non-empty match here has a mapping with a null command ahead of the one that
        // carries the command.
        assertEquals(listOf(null, Command.CHARACTER), commands(Key.KEY_4, Event.afterShortDown, InputMode.Word))
        assertEquals(listOf(null, Command.NUMBER), commands(Key.KEY_4, Event.keyLongDown, InputMode.Letter))
        assertEquals(listOf(null, Command.NUMBER), commands(Key.KEY_4, Event.afterShortDown, InputMode.Idle))
        assertEquals(emptyList<Command>(), commands(Key.KEY_4, Event.afterShortDown, InputMode.Number))
        // CENTER maps to CAMERA only for the package com.android.camera2, so the default package
        // gets nothing.
        assertEquals(listOf(null, Command.CAMERA), commands(Key.CENTER, Event.keyDown, InputMode.Idle, "com.android.camera2"))
        assertEquals(emptyList<Command>(), commands(Key.CENTER, Event.keyDown, InputMode.Idle))
        assertEquals(listOf(null, Command.DELETE), commands(Key.DELETE, Event.keyDownRepeat, InputMode.Number))
    }

    @Test
    fun lastOverridingMappingDecidesConsumption() {
        assertEquals(true, consumes(Key.KEY_4, Event.keyDown, InputMode.Word))
        assertEquals(false, consumes(Key.LEFT, Event.keyDown, InputMode.Word))
        // Key 4 in Number mode has no overriding mapping, and the key's own consume is null as
        // well.
        assertEquals(null, consumes(Key.KEY_4, Event.keyDown, InputMode.Number))
        assertEquals(null, Key.KEY_4.consume)
    }

    @Test
    fun unsetConditionsMatchAnyValue() {
        // The first mapping sets only alt, and the second sets ctrl false and repeatCount 2,
        // leaving every other condition unset.
        val mappings = KeyCommandMappings(listOf(
            KeyCommandMapping(listOf(Event.keyDown), listOf(InputMode.Word), Command.DELETE, alt = true),
            KeyCommandMapping(listOf(Event.keyDown), listOf(InputMode.Word), Command.SPACE, ctrl = false, repeatCount = 2)
        ))
        val match = { alt: Boolean, ctrl: Boolean, repeats: Int ->
            mappings.match(Event.keyDown, InputMode.Word, null, alt, ctrl, repeats).map { it.command }
        }
        // alt true with ctrl false and 2 repeats meets both mappings, and alt false meets only the
        // second. ctrl true or 0 repeats rules out the second, and alt is false in those cases, so
        // nothing matches.
        assertEquals(listOf(Command.DELETE, Command.SPACE), match(true, false, 2))
        assertEquals(listOf(Command.SPACE), match(false, false, 2))
        assertEquals(emptyList<Command>(), match(false, true, 2))
        assertEquals(emptyList<Command>(), match(false, false, 0))
    }

    @Test
    fun longDownMappingsAreTheKeysToTrack() {
        assertEquals(true, Key.KEY_4.mappings.hasLongDownMapping(InputMode.Word))
        assertEquals(true, Key.STAR.mappings.hasLongDownMapping(InputMode.Letter))
        assertEquals(false, Key.KEY_4.mappings.hasLongDownMapping(InputMode.Number))
        assertEquals(false, Key.POUND.mappings.hasLongDownMapping(InputMode.Word))
        // fromKeyCode maps an Android key code to its Key, or to null for a code that has none,
        // such as KEYCODE_A.
        assertEquals(Key.B2, Key.fromKeyCode(android.view.KeyEvent.KEYCODE_BUTTON_2))
        assertEquals(null, Key.fromKeyCode(android.view.KeyEvent.KEYCODE_A))
    }
}
