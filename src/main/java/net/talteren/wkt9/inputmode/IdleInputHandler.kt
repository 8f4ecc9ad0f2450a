/*
 * Input handler for Idle mode, with capitalization turned off. On start it shows the idle status
 * icon, and it maps keypad commands to actions.
 */
package net.talteren.wkt9.inputmode

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.KeyEvent

import net.talteren.wkt9.R
import net.talteren.wkt9.WKT9
import net.talteren.wkt9.WKT9Interface
import net.talteren.wkt9.keypad.Command
import net.talteren.wkt9.keypad.Key
import net.talteren.wkt9.keypad.KeyEventStat

class IdleInputHandler(wkt9: WKT9Interface, context: WKT9) : InputHandler(wkt9, context) {
    init {
        mode = InputMode.Idle
        capMode = null
    }

    // Override: onRunCommand
    override fun onRunCommand(command: Command, key: Key, event: KeyEvent, stats: KeyEventStat) {
        // NUMBER re-sends the key's original event, and any other unlisted command is only logged.
        when (command) {
            Command.CAMERA -> triggerKeyEvent(KeyEvent.KEYCODE_CAMERA)
            Command.DIAL -> dial()
            Command.NUMBER -> triggerOriginalKeyEvent(key)
            else -> Log.d(tag, "Command not implemented: $command")
        }
    }

    // Override: onStart
    override fun onStart(typeClass: Int, typeVariations: Int, typeFlags: Int) {
        wkt9.onUpdateStatusIcon(R.drawable.idle_en_us_na)
    }

    // Dial
    private fun dial() {
        // A tel: URI with no number opens the dialer empty. FLAG_ACTIVITY_NEW_TASK is required to
        // start an activity from outside an activity.
        val intent = Intent(Intent.ACTION_VIEW)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.data = Uri.parse("tel:")

        wkt9.onStartIntent(intent)
    }
}
