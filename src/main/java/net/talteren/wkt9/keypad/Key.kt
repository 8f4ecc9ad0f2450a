package net.talteren.wkt9.keypad

import android.view.KeyEvent
import net.talteren.wkt9.inputmode.InputMode

private val typing = listOf(InputMode.Word, InputMode.Letter)
private val editing = typing + InputMode.Number
private val idle = listOf(InputMode.Idle)
private val cameraApps = listOf("com.android.camera", "com.android.camera2")

/**
 * In these modes the key never reaches the field: every event of it is consumed.
 */
private fun consumed(modes: List<InputMode>, packageNames: List<String>? = null) =
    KeyCommandMapping(Event.values().toList(), modes, packageNames = packageNames, overrideConsume = true, consume = true)

private fun on(event: Event, modes: List<InputMode>, command: Command, packageNames: List<String>? = null) =
    KeyCommandMapping(listOf(event), modes, command, packageNames)

/**
 * A digit key: a short press runs shortCommand while typing, a long press types the digit, and
 * in Idle mode a short press sends the digit.
 */
private fun digit(shortCommand: Command) = KeyCommandMappings(listOf(
    consumed(typing + idle),
    on(Event.afterShortDown, typing, shortCommand),
    on(Event.keyLongDown, typing, Command.NUMBER),
    on(Event.afterShortDown, idle, Command.NUMBER)
))

private fun cursor() = KeyCommandMappings(listOf(
    KeyCommandMapping(listOf(Event.keyDown), typing, Command.MOVE_CURSOR, overrideConsume = true, consume = false)
))

/**
 * The keys of a phone keypad. consume is the answer when no mapping overrides it; null lets the
 * framework decide.
 */
enum class Key(val keyCode: Int, val mappings: KeyCommandMappings, val consume: Boolean? = null) {
    KEY_0(KeyEvent.KEYCODE_0, digit(Command.SPACE)),
    KEY_1(KeyEvent.KEYCODE_1, digit(Command.CHARACTER)),
    KEY_2(KeyEvent.KEYCODE_2, digit(Command.CHARACTER)),
    KEY_3(KeyEvent.KEYCODE_3, digit(Command.CHARACTER)),
    KEY_4(KeyEvent.KEYCODE_4, digit(Command.CHARACTER)),
    KEY_5(KeyEvent.KEYCODE_5, digit(Command.CHARACTER)),
    KEY_6(KeyEvent.KEYCODE_6, digit(Command.CHARACTER)),
    KEY_7(KeyEvent.KEYCODE_7, digit(Command.CHARACTER)),
    KEY_8(KeyEvent.KEYCODE_8, digit(Command.CHARACTER)),
    KEY_9(KeyEvent.KEYCODE_9, digit(Command.CHARACTER)),
    STAR(KeyEvent.KEYCODE_STAR, KeyCommandMappings(listOf(
        consumed(editing),
        on(Event.afterShortDown, editing, Command.CAP_MODE),
        on(Event.keyLongDown, typing, Command.RECORD),
        on(Event.afterLongDown, typing, Command.TRANSCRIBE)
    ))),
    POUND(KeyEvent.KEYCODE_POUND, KeyCommandMappings(listOf(
        consumed(editing),
        on(Event.afterShortDown, editing, Command.INPUT_MODE),
        // WKT9 tracks long presses by the Word-mode mappings only, so Number mode takes the release.
        on(Event.afterLongDown, listOf(InputMode.Number), Command.SPACE)
    ))),
    B2(KeyEvent.KEYCODE_BUTTON_2, KeyCommandMappings(listOf(
        consumed(editing),
        on(Event.afterShortDown, editing, Command.CAP_MODE)
    ))),
    B4(KeyEvent.KEYCODE_BUTTON_4, KeyCommandMappings(listOf(
        consumed(editing),
        on(Event.afterShortDown, editing, Command.INPUT_MODE)
    ))),
    DELETE(KeyEvent.KEYCODE_DEL, KeyCommandMappings(listOf(
        consumed(editing),
        on(Event.keyDown, editing, Command.DELETE),
        on(Event.keyDownRepeat, editing, Command.DELETE)
    ))),
    LEFT(KeyEvent.KEYCODE_DPAD_LEFT, cursor()),
    RIGHT(KeyEvent.KEYCODE_DPAD_RIGHT, cursor()),
    UP(KeyEvent.KEYCODE_DPAD_UP, cursor()),
    DOWN(KeyEvent.KEYCODE_DPAD_DOWN, cursor()),
    CALL(KeyEvent.KEYCODE_CALL, KeyCommandMappings(listOf(
        consumed(idle),
        on(Event.keyDown, idle, Command.DIAL)
    ))),
    CENTER(KeyEvent.KEYCODE_DPAD_CENTER, KeyCommandMappings(listOf(
        consumed(idle, cameraApps),
        on(Event.keyDown, idle, Command.CAMERA, cameraApps)
    )));

    companion object {
        fun fromKeyCode(keyCode: Int): Key? = values().find { it.keyCode == keyCode }
    }
}
