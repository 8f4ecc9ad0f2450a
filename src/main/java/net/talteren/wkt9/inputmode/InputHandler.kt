/*
 * Base input handler that the concrete modes extend. Most callbacks are empty; it keeps the cursor
 * position given by onUpdateCursorPosition and holds shared helpers. The helpers cycle
 * capitalization, decide from the preceding text whether automatic capitals or punctuation apply,
 * offer punctuation candidates through wkt9, and send synthetic key presses back through wkt9. The
 * capMode and cursorPosition state can only be set here or in subclasses.
 */
package net.talteren.wkt9.inputmode

import android.text.InputType
import android.view.KeyEvent
import net.talteren.wkt9.WKT9
import net.talteren.wkt9.WKT9Interface
import net.talteren.wkt9.keypad.Command
import net.talteren.wkt9.keypad.Key
import net.talteren.wkt9.keypad.KeyEventStat
import net.talteren.wkt9.keypad.KeyLayout
import net.talteren.wkt9.keypad.Keypad

open class InputHandler (override val wkt9: WKT9Interface, override val context: WKT9) : InputHandlerInterface {
    protected val tag = "WKT9"

    override lateinit var mode: InputMode
        protected set
    override var capMode: Int? = null
        protected set
    override var cursorPosition: Int = 0
        protected set

    protected var keypad = Keypad(KeyLayout.en_US, KeyLayout.numeric)

    override fun onStart(
        typeClass: Int,
        typeVariations: Int,
        typeFlags: Int
    ) {}

    override fun onCommitText() {}

    override fun onFinish() {}

    override fun onUpdateCursorPosition(cursorPosition: Int) {
        this.cursorPosition = cursorPosition
    }

    override fun onInsertText(text: CharSequence) {}

    override fun onComposeText(text: CharSequence, composingTextStart: Int, composingTextEnd: Int) {}

    override fun onRunCommand(
        command: Command,
        key: Key,
        event: KeyEvent,
        stats: KeyEventStat
    ) {}

    override fun onCandidateSelected(index: Int) {}

    override fun onLongClickCandidate(text: String) {}

    /**
     * Steps through the cycle sentences, words, characters, null and back to sentences. B2 steps
     * backward and any other key steps forward. With capMode null (index 3), B2 gives
     * CAP_CHARACTERS. With CAP_SENTENCES (index 0), B2 wraps index to 4 and then 3, giving null.
     * From null, any other key gives index 4, and 4 % 4 picks CAP_SENTENCES.
     */
    protected open fun capMode(key: Key) {
        val modes: List<Int?> = listOf(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, InputType.TYPE_TEXT_FLAG_CAP_WORDS, InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, null)
        var index = modes.indexOf(capMode)

        when (key) {
            Key.B2 -> {
                if (index == 0) index = modes.size
                index--
            }
            else -> index++
        }

        this.capMode = modes[index % modes.size]
    }

    /**
     * The regex is anchored, so it tests only the last non-blank character. "Hi. " gives both
     * flags true. "Hi " has no end punctuation but loses length when trimmed, so it is only an
     * automatic cap point. "Hi" gives both false. Empty text gives both true.
     */
    protected open fun getCursorPositionInfo(text: CharSequence): CursorPositionInfo {
        val trimmedEnd = text.trimEnd()
        val punctuation = Regex("[.!?]\$")
        val isPunctuationEnd = text.isEmpty() || trimmedEnd.contains(punctuation)
        val isAutomaticCapPoint = text.isEmpty() || isPunctuationEnd || trimmedEnd.length < text.length

        return CursorPositionInfo(isAutomaticCapPoint, isPunctuationEnd)
    }

    //todo: potentiall customizable punctuation?
    protected val punctuation: List<String> = listOf(" ", ". ", "? ", "! ", ", ", ": ", "; ")

    /**
     * Repeated presses cycle through the list: repeats 0 offers " " selected, 1 selects ". ", and
     * 7 wraps back to " ".
     */
    protected open fun finalizeWordOrSentence(stats: KeyEventStat) {

        wkt9.onCandidates(punctuation, stats.repeats % punctuation.size)
    }

    /**
     * Returns the first flag in this order whose bit is fully set. If typeFlags holds both
     * CAP_SENTENCES and CAP_WORDS, the result is CAP_SENTENCES. With no cap flag set, it returns
     * null.
     */
    protected fun getDefaultCapMode(typeFlags: Int) : Int? {
        val flags: List<Int> = listOf(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, InputType.TYPE_TEXT_FLAG_CAP_WORDS, InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS,)

        return flags.find { it and typeFlags == it }
    }

    /**
     * Sends a down event and then an up event, so the receiver sees one complete key press.
     */
    protected fun triggerKeyEvent(keyCode: Int) {
        val down = KeyEvent(KeyEvent.ACTION_DOWN, keyCode)
        val up = KeyEvent(KeyEvent.ACTION_UP, keyCode)

        wkt9.onTriggerKeyEvent(down)
        wkt9.onTriggerKeyEvent(up)
    }

    protected fun triggerOriginalKeyEvent(key: Key) {
        triggerKeyEvent(key.keyCode)
    }
}
