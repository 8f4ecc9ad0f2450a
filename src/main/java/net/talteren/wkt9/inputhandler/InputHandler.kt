/*
 * Contract the IME uses to pass a mode's handler keypad commands with their key, event and press
 * stats, locale changes, word choices and composing end.
 */
package net.talteren.wkt9.inputhandler

import android.view.KeyEvent
import net.talteren.wkt9.entity.Word
import net.talteren.wkt9.keypad.Command
import net.talteren.wkt9.keypad.Key
import net.talteren.wkt9.keypad.KeyEventStat
import java.util.Locale

interface InputHandler {

    fun onRunCommand(command: Command, key: Key, event: KeyEvent, stats: KeyEventStat)

    fun onSwitchLocale(locale: Locale)

    fun onWordSelected(word: Word)

    fun onDeleteWord(word: Word)

    fun onFinishComposing()
}
