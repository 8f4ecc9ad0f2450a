package net.talteren.wkt9.inputmode

import android.util.Log
import android.view.KeyEvent
import net.talteren.wkt9.R
import net.talteren.wkt9.WKT9
import net.talteren.wkt9.WKT9Interface
import net.talteren.wkt9.keypad.Command
import net.talteren.wkt9.keypad.Key
import net.talteren.wkt9.keypad.KeyEventStat

/**
 * Keeps no text or candidates of its own. Only cap mode, delete, mode switching and space are
 * handled here.
 */
class NumberInputHandler(wkt9: WKT9Interface, context: WKT9): InputHandler(wkt9, context) {
    // The punctuation mark put into the field last.
    private var mark = ""

    init {
        mode = InputMode.Number
        // Null means no capitalization applies to digits.
        capMode = null

        Log.d(tag, "Started $mode input mode.")
    }

    /**
     * Receive when super class finished determining the corresponding command for specified key event.
     */
    override fun onRunCommand(command: Command, key: Key, event: KeyEvent, stats: KeyEventStat) {
        when (command) {
            Command.CAP_MODE -> capMode(key)
            Command.DELETE -> delete()
            Command.INPUT_MODE -> inputMode(key)
            Command.SPACE -> finalizeWordOrSentence(stats)
            else -> Log.d(tag, "Command not implemented: $command")
        }
    }

    /**
     * Puts the chosen punctuation mark into the field, in place of the one chosen before while it
     * still stands right before the cursor.
     */
    override fun onCandidateSelected(index: Int) {
        val before = wkt9.onGetTextBeforeCursor(mark.length)?.toString()
        val start = if (before == mark) cursorPosition - mark.length else cursorPosition
        mark = punctuation[index]
        wkt9.onCompose(mark, start, cursorPosition)
        wkt9.onFinishComposing(start + mark.length)
    }

    /**
     * Receive when view is first focused.
     */
    override fun onStart(typeClass: Int, typeVariations: Int, typeFlags: Int) {
        wkt9.onUpdateStatusIcon(R.drawable.numeric_en_us_num)
    }

    /**
     * Determine which input mode to switch to.
     */
    private fun inputMode(key: Key) {
        // B4 moves on to letter input; any other mode key goes to word input.
        if (key == Key.B4) {
            wkt9.onSwitchInputHandler(InputMode.Letter)
        } else {
            wkt9.onSwitchInputHandler(InputMode.Word)
        }
    }

    /**
     * Delete last committed text.
     */
    private fun delete() {
        // With no tracked text or composition, every delete removes exactly one character.
        wkt9.onDeleteText(1, 0, finishComposing = true)
    }
}
