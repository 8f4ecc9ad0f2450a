/*
 * An Android input method service that turns hardware key presses into commands for the input
 * handler held by InputManager, and carries out editing requests against the focused editor
 * through the current input connection. onCreate builds the InputManager, while onCreateInputView
 * inflates the suggestions layout and builds Candidates and Whisper on it, so candidate and voice
 * calls depend on that view having been created. Each key callback looks up a Key, matches its
 * mappings against the event kind, input mode, editor package and modifiers, runs the commands of
 * all matches, and then decides whether the event is consumed. The composing flag links onCompose
 * to cancelCompose and finishComposingText, and cursorPosition follows selection updates so it can
 * be handed to a new handler on a mode switch.
 */
package net.talteren.wkt9

import android.inputmethodservice.InputMethodService
import android.media.MediaRecorder
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputMethodManager
import android.content.Intent
import net.talteren.wkt9.candidates.Candidates
import net.talteren.wkt9.inputmode.InputManager
import net.talteren.wkt9.inputmode.InputMode
import net.talteren.wkt9.keypad.Event
import net.talteren.wkt9.keypad.Key
import net.talteren.wkt9.keypad.KeyEventStat
import net.talteren.wkt9.voice.Whisper

class WKT9 : InputMethodService(), WKT9Interface {
    private val tag = "WKT9"

    private lateinit var inputManager: InputManager
    private lateinit var candidates: Candidates
    private lateinit var whisper: Whisper

    /**
     * A key released at least this many milliseconds after it went down counts as a long press
     * (afterLongDown); anything shorter becomes afterShortDown.
     */
    private val longPressTimeout = 400L

    /**
     * Counts consecutive downs of the same key code; this object is passed to handler commands
     * from both onKeyDown and onKeyLongPress.
     */
    private val keyDownStats = KeyEventStat(0, 0)
    /**
     * Counts consecutive releases of the same key code, kept apart from the key-down counts so
     * presses and releases never reset each other.
     */
    private val keyUpStats = KeyEventStat(0, 0)

    /**
     * Last known selection end, set when input starts and on every selection update, and passed on
     * when switching handlers.
     */
    private var cursorPosition = 0
    /**
     * Set by onCompose; cancelCompose and finishComposingText do nothing while it is false, and
     * only finishComposingText clears it.
     */
    private var composing = false
    private var recorder: MediaRecorder? = null
    private var inputView: View? = null

    override fun onCreate() {
        Log.d(tag, "Starting WKT9")

        // Initialize all necessary class variables.
        inputManager = InputManager(this)

        super.onCreate()
    }

    override fun onCreateInputView(): View? {
        // Setup the main input view.
        val inputView = layoutInflater.inflate(R.layout.suggestions, null)

        // Create the candidates handler.
        candidates = Candidates(this, inputManager, inputView)

        // Create the Whisper voice handler.
        whisper = Whisper(this, inputManager, inputView)

        // Store the inputView for later use.
        this.inputView = inputView

        return inputView
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        super.onFinishInputView(finishingInput)
        // Any suggestions on screen are cleared whenever the input view is taken down.
        onClearCandidates()
    }

    override fun onUpdateSelection(
        oldSelStart: Int,
        oldSelEnd: Int,
        newSelStart: Int,
        newSelEnd: Int,
        candidatesStart: Int,
        candidatesEnd: Int
    ) {
        // The new selection end is stored for later handler switches and reported to the current
        // handler, if there is one.
        cursorPosition = newSelEnd
        inputManager.handler?.onUpdateCursorPosition(newSelEnd)
        super.onUpdateSelection(
            oldSelStart, oldSelEnd,
            newSelStart, newSelEnd,
            candidatesStart, candidatesEnd
        )
    }

    override fun onShowInputRequested(flags: Int, configChange: Boolean): Boolean {
        // Returning false in Number and Idle modes keeps the input view from being shown on
        // request; every other mode allows it.
        return if (inputManager.mode == InputMode.Number || inputManager.mode == InputMode.Idle)
            false
        else
            true
    }

    override fun onStartInput(editorInfo: EditorInfo?, restarting: Boolean) {
        if (editorInfo == null)
            return

        // The cursor starts at the editor's initial selection end before InputManager picks a
        // handler for this editor.
        cursorPosition = editorInfo.initialSelEnd
        inputManager.selectHandler(editorInfo)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // The same key as last time increments repeats, while a different key resets it to 0; for
        // example, releasing 2 three times in a row gives 0, 1 and 2. This runs before the Key
        // lookup, so unmapped keys also reset the count.
        if (keyUpStats.keyCode != keyCode) {
            keyUpStats.keyCode = keyCode
            keyUpStats.repeats = 0
        } else {
            keyUpStats.repeats++
        }
        val k = Key.fromKeyCode(keyCode)
        if (event == null || k == null)
            return super.onKeyUp(keyCode, event)

        // consume starts from the Key's default; each match with overrideConsume replaces it, so
        // the last such match wins, and null leaves the decision to the superclass.
        var consume: Boolean? = k.consume
        // Example: down at 1000 ms and up at 1450 ms gives 450, which is at least 400, so the
        // release is matched as afterLongDown.
        val duration = event.eventTime - event.downTime
        val e = if (duration >= longPressTimeout)
            Event.afterLongDown
        else
            Event.afterShortDown
        val matches = k.mappings.match(
            e,
            inputManager.mode,
            currentInputEditorInfo.packageName,
            event.isAltPressed,
            event.isCtrlPressed,
            event.repeatCount
        )
        // Matches run in order, and a match without a command can still change consume.
        matches.forEach {
            if (it.command != null)
                inputManager.handler?.onRunCommand(it.command, k, event, keyUpStats)
            if (it.overrideConsume)
                consume = it.consume
        }
        return if (consume == true) {
            true
        } else if (consume == false) {
            false
        } else {
            super.onKeyUp(keyCode, event)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyDownStats.keyCode != keyCode) {
            keyDownStats.keyCode = keyCode
            keyDownStats.repeats = 0
        } else {
            keyDownStats.repeats++
        }
        val k = Key.fromKeyCode(keyCode)
        if (event == null || k == null)
            return super.onKeyDown(keyCode, event)

        var consume: Boolean? = k.consume
        // This check always uses Word mode, whatever the current mode is.
        val hasLongDown = k.mappings.hasLongDownMapping(InputMode.Word)
        // Auto-repeat events from a held key are matched as keyDownRepeat; only the first down is
        // matched as keyDown.
        val e = if (event.repeatCount > 0)
            Event.keyDownRepeat
        else
            Event.keyDown
        val matches = k.mappings.match(
            e,
            inputManager.mode,
            currentInputEditorInfo.packageName,
            event.isAltPressed,
            event.isCtrlPressed,
            event.repeatCount
        )
        matches.forEach {
            if (it.command != null)
                inputManager.handler?.onRunCommand(it.command, k, event, keyDownStats)
            if (it.overrideConsume)
                consume = it.consume
        }
        // Tracking on the first down is what lets the framework later deliver onKeyLongPress for
        // this key.
        if (hasLongDown && event.repeatCount == 0)
            event.startTracking()
        return if (consume == true) {
            true
        } else if (consume == false) {
            false
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean {
        val k = Key.fromKeyCode(keyCode)
        if (event == null || k == null)
            return super.onKeyLongPress(keyCode, event)

        var consume: Boolean? = k.consume
        val matches = k.mappings.match(
            Event.keyLongDown,
            inputManager.mode,
            currentInputEditorInfo.packageName,
            event.isAltPressed,
            event.isCtrlPressed
        )
        matches.forEach {
            if (it.command != null)
                // No separate long-press count is kept, so long-press commands receive the
                // key-down counts.
                inputManager.handler?.onRunCommand(it.command, k, event, keyDownStats)
            if (it.overrideConsume)
                consume = it.consume
        }
        return if (consume == true) {
            true
        } else if (consume == false) {
            false
        } else {
            super.onKeyLongPress(keyCode, event)
        }
    }

    override fun onStartIntent(intent: Intent) {
        // Without overlay permission the intent is dropped without notice.
        if (Settings.canDrawOverlays(this)) {
            startActivity(intent)
        }
    }

    override fun onTriggerKeyEvent(event: KeyEvent) {
        getCurrentInputConnection()?.sendKeyEvent(event)
    }

    override fun onSwitchInputHandler(inputMode: InputMode) {
        inputManager.switchToHandler(inputMode, cursorPosition)
    }

    override fun onCompose(text: String, rangeStart: Int, rangeEnd: Int) {
        // Replaces the span from rangeStart to rangeEnd with text and leaves it selected; for
        // example, a start of 5, an end of 7 and "cat" give the selection 5 to 8. The batch edit
        // lets the editor apply the four steps as one change.
        val selectionEnd = rangeStart + text.length
        composing = true

        getCurrentInputConnection()?.apply {
            beginBatchEdit()
            setComposingRegion(rangeStart, rangeEnd)
            commitText(text, 1)
            setSelection(rangeStart, selectionEnd)
            endBatchEdit()
        }
    }

    override fun onReplaceText(text: String) {
        getCurrentInputConnection()?.apply {
            beginBatchEdit()
            // Marks the first text.length characters of the field as composing and commits text
            // over them.
            setComposingRegion(0, text.length)
            commitText(text, 1)
            endBatchEdit()
        }
    }

    override fun onCancelCompose() {
        cancelCompose()
    }

    override fun onFinishComposing(cursorPosition: Int) {
        // Collapses the selection to a caret at the given position without changing any text.
        getCurrentInputConnection()?.setSelection(cursorPosition, cursorPosition)
    }

    override fun onDeleteText(beforeCursor: Int, afterCursor: Int, finishComposing: Boolean) {
        // Any pending composition is finished first, so the handler sees the commit before the
        // deletion.
        if (finishComposing)
            finishComposingText()
        deleteText(beforeCursor, afterCursor)
    }

    override fun onCandidates(candidates: List<String>, current: Int?) {
        this.candidates.load(candidates, current)
    }

    override fun onClearCandidates() {
        candidates.clear()
    }

    override fun onUpdateStatusIcon(icon: Int?) {
        // Null hides the icon; any other value is passed to showStatusIcon as an icon resource.
        if (icon == null)
            hideStatusIcon()
        else
            showStatusIcon(icon)
    }

    /**
     * Replaces the composing text with nothing and ends the composition; this does nothing unless
     * onCompose has run since the last finishComposingText, and it leaves the flag set.
     */
    private fun cancelCompose() {
        if (!composing)
            return

        getCurrentInputConnection()?.apply {
            beginBatchEdit()
            setComposingText("", 1)
            finishComposingText()
            endBatchEdit()
        }
    }

    private fun deleteText(beforeCursor: Int, afterCursor: Int) {
        getCurrentInputConnection()?.deleteSurroundingText(beforeCursor, afterCursor)
    }

    private fun finishComposingText() {
        if (!composing)
            return

        getCurrentInputConnection()?.apply {
            finishComposingText()
            // The handler is told of the commit only when a connection exists, but the flag is
            // cleared in either case.
            inputManager.handler?.onCommitText()
        }

        composing = false
    }

    override fun onRecord(finishComposing: Boolean) {
        if (finishComposing)
            finishComposingText()
        // The view is shown if it is hidden, so the voice controls on it are visible before
        // recording starts.
        if (!isInputViewShown)
            requestShowSelf(InputMethodManager.SHOW_IMPLICIT)
        record()
    }

    private fun record() {
        if (recorder != null) {
            return
        }

        requestShowSelf(InputMethodManager.SHOW_IMPLICIT)
        whisper.record()
    }

    override fun onTranscribe() {
        transcribe()
    }

    private fun transcribe() {
        whisper.transcribe()
    }

    override fun onGetTextBeforeCursor(n: Int): CharSequence? {
        // Returns up to n characters before the cursor as plain text (flags 0), or null without a
        // connection.
        return getCurrentInputConnection()?.getTextBeforeCursor(n, 0)
    }

    override fun onGetText(): CharSequence? {
        // An empty request with flags 0 asks the editor for its extracted text; the result is null
        // when there is no connection or no extracted text.
        val etr = ExtractedTextRequest()
        return getCurrentInputConnection()?.getExtractedText(etr, 0)?.text
    }
}
