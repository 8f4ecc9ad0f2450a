/*
 * Tracks capitalization mode and cursor context for input handlers and sends synthetic key presses
 * through the IME. At construction it reads the editor's input type to pick a starting cap mode,
 * then samples the text before the cursor to set the sentence-start and word-start flags.
 * effectiveCapMode combines those flags with the chosen mode, toggleCapMode cycles the mode on
 * request, and the flags are only as current as the last setCursorPositionStatus call.
 */
package net.talteren.wkt9.inputhandler

import android.text.InputType
import android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
import android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
import android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS
import android.view.KeyEvent
import net.talteren.wkt9.WKT9IME
import net.talteren.wkt9.keypad.Key
import net.talteren.wkt9.keypad.Keypad

open class DefaultInputHandler(private val wkt9: WKT9IME) {

    /**
     * Cycle order used by toggleCapMode, where null means no capitalization and is a real entry,
     * so indexOf(null) yields 3.
     */
    private val capModes = listOf(TYPE_TEXT_FLAG_CAP_SENTENCES, TYPE_TEXT_FLAG_CAP_WORDS, TYPE_TEXT_FLAG_CAP_CHARACTERS,
        null)

    protected val punctuationMarks = listOf(" ", ". ", "? ", "! ", ", ", ": ", "; ")

    protected val sentenceDelimiters = listOf('.', '?', '!')
    protected val wordDelimiters = listOf('\t', '\n', ' ', ',', ':', ';')
    protected var sentenceStart = false
    protected var wordStart = false

    protected val tag = "WKT9"
    protected val keypad = Keypad()

    /**
     * Null here means no capitalization, which is also what the init block leaves when the editor
     * sets none of the three cap flags.
     */
    private var currentCapMode: Int? = null

    init {
        // Runs during construction, so the flags reflect the cursor before any key is handled.
        setCursorPositionStatus()
        wkt9.currentInputEditorInfo?.let { editorInfo ->
            val cap = editorInfo.inputType and (InputType.TYPE_MASK_FLAGS or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
            // Checked in this order, so an editor setting both sentence and word flags starts in
            // sentence mode.
            if (cap and TYPE_TEXT_FLAG_CAP_SENTENCES == TYPE_TEXT_FLAG_CAP_SENTENCES) {
                currentCapMode = TYPE_TEXT_FLAG_CAP_SENTENCES
            } else if (cap and TYPE_TEXT_FLAG_CAP_WORDS == TYPE_TEXT_FLAG_CAP_WORDS) {
                currentCapMode = TYPE_TEXT_FLAG_CAP_WORDS
            } else if (cap and TYPE_TEXT_FLAG_CAP_CHARACTERS == TYPE_TEXT_FLAG_CAP_CHARACTERS) {
                currentCapMode = TYPE_TEXT_FLAG_CAP_CHARACTERS
            }
        }
    }

    // Word and sentence capitalization only apply at the start of a word or sentence
    protected fun effectiveCapMode() = ((currentCapMode == TYPE_TEXT_FLAG_CAP_WORDS && wordStart)
            || (currentCapMode == TYPE_TEXT_FLAG_CAP_SENTENCES && sentenceStart))
            .let { if (it || currentCapMode == TYPE_TEXT_FLAG_CAP_CHARACTERS) currentCapMode else null }

    /**
     * From null (index 3), any key but B2 gives 4 % 4 = 0, sentence mode; B2 from index 0 wraps to
     * index 3, null.
     */
    protected open fun toggleCapMode(key: Key) {
        var currentIndex = capModes.indexOf(currentCapMode)

        currentIndex = when (key) {
            Key.B2 -> if (currentIndex == 0) capModes.size - 1 else currentIndex - 1
            else -> currentIndex + 1
        }

        currentCapMode = capModes[currentIndex % capModes.size]
    }

    /**
     * Sends a down then an up event through the IME so the target sees one full key press.
     */
    protected fun triggerKeyEvent(keyCode: Int) {
        val eventDown = KeyEvent(KeyEvent.ACTION_DOWN, keyCode)
        val eventUp = KeyEvent(KeyEvent.ACTION_UP, keyCode)
        wkt9.onTriggerKeyEvent(eventDown)
        wkt9.onTriggerKeyEvent(eventUp)
    }

    protected fun triggerOriginalKeyEvent(key: Key) = triggerKeyEvent(key.keyCode)

    protected fun setCursorPositionStatus() {

        fun getTextBeforeCursor(length: Int): CharSequence? = wkt9.currentInputConnection?.getTextBeforeCursor(length, 0)

        // Looks at up to 15 characters before the cursor; "Hello." sets sentenceStart because the
        // last trimmed character is a period.
        getTextBeforeCursor(15).let { text ->
            sentenceStart = text.isNullOrEmpty()
                    || text.trim().isEmpty()
                    || text.trim().last() in sentenceDelimiters
            // The non-null assertion is only reached when sentenceStart is false, which means text
            // was non-empty; "Hi, " sets wordStart from its trailing space.
            wordStart = sentenceStart || text!!.last() in wordDelimiters
        }
    }

}
