/*
 * Handles keypad commands while no text input is active, showing the idle status icon as soon as
 * it is created. onRunCommand maps DIAL and CAMERA to actions and logs every other command. The
 * word and composing callbacks do nothing here.
 */
package net.talteren.wkt9.inputhandler

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.KeyEvent
import net.talteren.wkt9.IME
import net.talteren.wkt9.R
import net.talteren.wkt9.WKT9IME
import net.talteren.wkt9.keypad.Command
import net.talteren.wkt9.keypad.Key
import net.talteren.wkt9.keypad.KeyEventStat
import java.util.Locale

class IdleInputHandler(val ime: IME, val wkt9: WKT9IME) : DefaultInputHandler(wkt9),
    InputHandler {

    init {
        wkt9.showStatusIcon(R.drawable.idle_input)
    }

    override fun onRunCommand(
        command: Command,
        key: Key,
        event: KeyEvent,
        stats: KeyEventStat,
    ) {
        when (command) {
            Command.DIAL -> dial()
            // Reuses the shared down/up sender with the platform camera key code.
            Command.CAMERA -> triggerKeyEvent(KeyEvent.KEYCODE_CAMERA)
            else -> Log.d(tag, "Command not implemented: $command")
        }
    }

    override fun onSwitchLocale(locale: Locale) {
        TODO("Not yet implemented")
    }

    /**
     * No word composition happens in this mode, so word and composing callbacks are ignored.
     */
    override fun onWordSelected(word: net.talteren.wkt9.entity.Word) = Unit

    override fun onDeleteWord(word: net.talteren.wkt9.entity.Word) = Unit

    override fun onFinishComposing() = Unit

    private fun dial() {
        Intent(Intent.ACTION_VIEW).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            data = Uri.parse("tel:")
        }
    }

}
