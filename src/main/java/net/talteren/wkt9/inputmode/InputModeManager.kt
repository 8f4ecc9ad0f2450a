/*
 * Chooses an input mode for the focused editor and keeps the mode that came before it.
 * selectModeByEditor splits the editor's inputType into class and variation bits. A package listed
 * in a string-array resource forces Number; otherwise numeric classes map to Number and text to
 * Letter or Word. Every choice goes through switchToMode, which moves currentMode into lastMode.
 */
package net.talteren.wkt9.inputmode

import android.text.InputType
import android.view.inputmethod.EditorInfo

import net.talteren.wkt9.R
import net.talteren.wkt9.WKT9

class InputModeManager(private val context: WKT9) {

    private val numericClasses = listOf(InputType.TYPE_CLASS_NUMBER, InputType.TYPE_CLASS_PHONE, InputType.TYPE_CLASS_DATETIME)
    private val letterVariations = listOf(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, InputType.TYPE_TEXT_VARIATION_URI,
        InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS,
        InputType.TYPE_TEXT_VARIATION_PASSWORD,
        InputType.TYPE_TEXT_VARIATION_FILTER,
        InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
        InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD,
        InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS, InputType.TYPE_TEXT_VARIATION_PERSON_NAME)

    var currentMode: InputMode = InputMode.Idle
        private set
    private var lastMode: InputMode = InputMode.Idle

    fun selectModeByEditor(editor: EditorInfo?): InputMode {
        if (editor == null)
            return switchToMode(InputMode.Idle)

        val packageName = editor.packageName
        val override = getPackageOverride(packageName)
        val inputType = editor.inputType
        // Both masks drop the flag bits, so TYPE_CLASS_TEXT with a password variation and a
        // multi-line flag still gives class TEXT and variation PASSWORD.
        val inputClass = inputType and InputType.TYPE_MASK_CLASS
        val inputVariation = inputType and InputType.TYPE_MASK_VARIATION

        return switchToMode(override ?: if (numericClasses.contains(inputClass)) {
            InputMode.Number
        } else if (inputClass == InputType.TYPE_CLASS_TEXT) {
            // A plain text field keeps Letter when lastMode was Letter.
            if (letterVariations.contains(inputVariation) || lastMode == InputMode.Letter)
                InputMode.Letter
            else InputMode.Word
        } else {
            InputMode.Idle
        })
    }

    /**
     * The shift happens even when the mode is unchanged, so two Idle switches in a row leave
     * lastMode as Idle.
     */
    fun switchToMode(inputMode: InputMode): InputMode {
        lastMode = currentMode
        currentMode = inputMode
        return inputMode
    }

    private fun getPackageOverride(packageName: String): InputMode? {
        val packages = context.resources.getStringArray(R.array.input_mode_numeric)
        return if (packages.contains(packageName)) InputMode.Number else null
    }

}
