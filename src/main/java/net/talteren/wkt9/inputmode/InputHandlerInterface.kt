/*
 * Contract every input mode handler fulfils. It covers lifecycle, editor text and cursor updates,
 * key commands with their press statistics, and candidate taps. When switching handlers,
 * InputManager calls onFinish, then onStart, then onUpdateCursorPosition. Here cursorPosition is
 * nullable, while InputHandler narrows it to Int.
 */
package net.talteren.wkt9.inputmode

import android.view.KeyEvent
import net.talteren.wkt9.WKT9
import net.talteren.wkt9.WKT9Interface
import net.talteren.wkt9.keypad.Command
import net.talteren.wkt9.keypad.Key
import net.talteren.wkt9.keypad.KeyEventStat

interface InputHandlerInterface {
    val wkt9: WKT9Interface
    val context: WKT9
    val mode: InputMode
    val capMode: Int?
    val cursorPosition: Int?

    fun onStart(typeClass: Int, typeVariations: Int, typeFlags: Int)
    fun onCommitText()
    fun onFinish()
    fun onUpdateCursorPosition(cursorPosition: Int)
    fun onInsertText(text: CharSequence)
    fun onComposeText(text: CharSequence, composingTextStart: Int, composingTextEnd: Int)
    fun onRunCommand(command: Command, key: Key, event: KeyEvent, stats: KeyEventStat)
    fun onCandidateSelected(index: Int)
    fun onLongClickCandidate(text: String)
}
