/*
 * Handles number input mode, where INPUT_MODE is the only command acted on. Key B4 switches to
 * letter input and any other key switches to word input, while every other command is only logged.
 * The number-input status icon is shown as soon as the handler is created.
 */
package net.talteren.wkt9.inputhandler

import android.util.Log
import android.view.KeyEvent

import java.util.Locale

import net.talteren.wkt9.IME
import net.talteren.wkt9.R
import net.talteren.wkt9.WKT9IME
import net.talteren.wkt9.entity.Word
import net.talteren.wkt9.inputmode.InputMode
import net.talteren.wkt9.keypad.Command
import net.talteren.wkt9.keypad.Key
import net.talteren.wkt9.keypad.KeyEventStat

class NumberInputHandler(
    val ime: IME,
    private var wkt9: WKT9IME
) : InputHandler {
    private val tag = "WKT9"

    init {
        wkt9.showStatusIcon(R.drawable.number_input)
    }

    override fun onWordSelected(word: Word) {}

    override fun onSwitchLocale(locale: Locale) {}

    override fun onDeleteWord(word: Word) {}

    override fun onFinishComposing() {}

    override fun onRunCommand(command: Command, key: Key, event: KeyEvent, stats: KeyEventStat) {
        when (command) {
            Command.INPUT_MODE -> inputMode(key)
            else -> Log.d(tag, "Command not implemented: $command")
        }
    }

    private fun inputMode(key: Key) {
        if (key == Key.B4) {
            wkt9.onSwitchInputHandler(InputMode.Letter)
        } else {
            wkt9.onSwitchInputHandler(InputMode.Word)
        }
    }
}
