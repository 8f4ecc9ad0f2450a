/*
 * Defines the editing, candidate, voice, status icon and text reading operations that the WKT9
 * service implements for the rest of the keyboard.
 */
package net.talteren.wkt9

import android.content.Intent
import android.view.KeyEvent
import net.talteren.wkt9.inputmode.InputMode

interface WKT9Interface {
    fun onTriggerKeyEvent(event: KeyEvent)
    fun onSwitchInputHandler(inputMode: InputMode)
    fun onCompose(text: String, rangeStart: Int, rangeEnd: Int)
    fun onReplaceText(text: String)
    fun onCancelCompose()
    fun onFinishComposing(cursorPosition: Int)
    /**
     * Both counts default to 0, so callers can name only the side they delete from;
     * finishComposing must always be given.
     */
    fun onDeleteText(beforeCursor: Int = 0, afterCursor: Int = 0, finishComposing: Boolean)
    /**
     * current defaults to index 0 unless the caller passes another index or null.
     */
    fun onCandidates(candidates: List<String>, current: Int? = 0)
    fun onClearCandidates()
    fun onRecord(finishComposing: Boolean)
    fun onTranscribe()
    fun onUpdateStatusIcon(icon: Int?)
    fun onGetTextBeforeCursor(n: Int): CharSequence?
    fun onGetText(): CharSequence?
    fun onStartIntent(intent: Intent)
}
