/*
 * Picks which input handler serves the focused field, based on its EditorInfo. The four handlers
 * are built once and reused. selectHandler splits the input type, checks a per-package numeric
 * override, maps the class and variation to an InputMode, and hands off to switchToHandler.
 * switchToHandler finishes the old handler and starts the chosen one. The stored type parts are
 * passed to onStart on every switch, including switches made directly by callers.
 */
package net.talteren.wkt9.inputmode

import android.text.InputType
import android.view.inputmethod.EditorInfo
import net.talteren.wkt9.R
import net.talteren.wkt9.WKT9

class InputManager(val context: WKT9){
    var mode = InputMode.Idle
        private set

    /**
     * The same WKT9 object is passed twice, once as its WKT9Interface and once as the WKT9
     * context.
     */
    private val idleInputHandler = IdleInputHandler(context, context)
    private val letterInputHandler = LetterInputHandler(context, context)
    private val numberInputHandler = NumberInputHandler(context, context)
    private val wordInputHandler = WordInputHandler(context, context)

    private var typeClass = InputType.TYPE_NULL
    private var typeVariation = InputType.TYPE_NULL
    private var typeFlags = InputType.TYPE_NULL
    private var allowSuggestions = false

    private val numericClasses: List<Int> = listOf(
        InputType.TYPE_CLASS_NUMBER,
        InputType.TYPE_CLASS_PHONE,
        InputType.TYPE_CLASS_DATETIME
    )

    private val letterVariations: List<Int> = listOf(
        InputType.TYPE_TEXT_VARIATION_PASSWORD,
        InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
        InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD,
        InputType.TYPE_TEXT_VARIATION_URI,
        InputType.TYPE_TEXT_VARIATION_PERSON_NAME,
        InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
        InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS,
        InputType.TYPE_TEXT_VARIATION_FILTER,
        InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS
    )

    var handler: InputHandler? = null
        private set

    fun selectHandler(editor: EditorInfo) {
        val packageName = editor.packageName
        val input = editor.inputType
        val override = selectOverride(packageName)

        // The masks split one inputType into its class, variation and flag bits. They are stored
        // because later switchToHandler calls reuse them.
        typeClass = input and InputType.TYPE_MASK_CLASS
        typeVariation = input and InputType.TYPE_MASK_VARIATION
        typeFlags = input and InputType.TYPE_MASK_FLAGS
        allowSuggestions = typeFlags != InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS

        if (override != null) {
            switchToHandler(override, editor.initialSelEnd)
            return
        }

        // For example, TYPE_CLASS_TEXT with VARIATION_PASSWORD gives Letter, and TYPE_CLASS_PHONE
        // gives Number. Once in Letter mode, any later text field stays in Letter, because the
        // current mode also counts.
        val mode = when {
            numericClasses.contains(typeClass) -> InputMode.Number
            typeClass == InputType.TYPE_CLASS_TEXT -> {
                when ( letterVariations.contains(typeVariation) || this.mode == InputMode.Letter ) {
                    true -> InputMode.Letter
                    else -> InputMode.Word
                }
            }
            else -> InputMode.Idle
        }
        
        switchToHandler(mode, editor.initialSelEnd)
    }

    /**
     * If the same mode is chosen again, the one shared instance receives onFinish followed by
     * onStart.
     */
    fun switchToHandler(inputMode: InputMode, cursorPosition: Int) {
        val oldHandler = this.handler

        val newInputHandler = when (inputMode) {
            InputMode.Word -> wordInputHandler
            InputMode.Letter -> letterInputHandler
            InputMode.Number -> numberInputHandler
            else -> idleInputHandler
        }

        // The old handler is finished before the new one is started and given the cursor, so a
        // handler chosen again for a new field starts from that field's text. The caller gives the
        // cursor: the field's initialSelEnd, or the caret a mode key left.
        oldHandler?.onFinish()

        newInputHandler.onStart(typeClass, typeVariation, typeFlags)
        newInputHandler.onUpdateCursorPosition(cursorPosition)

        this.mode = inputMode
        this.handler = newInputHandler
    }

    /**
     * Packages listed in the input_mode_numeric string array always get Number mode, whatever
     * their input type.
     */
    private fun selectOverride (packageName: String): InputMode? {
        val numericPackages = context.resources.getStringArray(R.array.input_mode_numeric)

        return when (numericPackages.contains(packageName)) {
            true -> InputMode.Number
            false -> null
        }
    }
}
