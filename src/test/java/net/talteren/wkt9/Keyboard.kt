package net.talteren.wkt9

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import net.talteren.wkt9.db.AppDatabase
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/**
 * Does the host's part for WKT9 under Robolectric: starts the service as Android does, binds a
 * real EditText to it, and types keys through its onKeyDown / onKeyLongPress / onKeyUp with real
 * times, handing on to the field what WKT9 does not consume and reporting the field's selection.
 *
 * Keys: 0-9 * # B2 B4 DEL LEFT RIGHT UP DOWN CALL CENTER; "K~" holds K for a long press, "K+N"
 * holds it for N repeats; "_" pauses a second; "@N" taps candidate row N, "@N~" long-presses it.
 */
class Keyboard(inputType: Int, packageName: String = "com.example.app") {
    val service: WKT9
    val view: View
    lateinit var field: EditText
    private var selection = Pair(-1, -1)
    // The field is focused in a focused window, so keys that WKT9 sends reach it.
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true).get()

    init {
        // Each test has its own files: close the database that an earlier test opened.
        ReflectionHelpers.getStaticField<AppDatabase?>(AppDatabase::class.java, "INSTANCE")?.close()
        ReflectionHelpers.setStaticField(AppDatabase::class.java, "INSTANCE", null)
        service = Robolectric.buildService(WKT9::class.java).create().get()
        view = service.onCreateInputView()!!
        focus(inputType, packageName)
        waitForWords()
    }

    /**
     * Puts a new field of that type and package in front, as when the user moves to it, holding
     * text with the caret at its end.
     */
    fun focus(inputType: Int, packageName: String = "com.example.app", text: String = "") {
        field = EditText(activity)
        field.inputType = inputType
        field.setText(text)
        field.setSelection(text.length)
        activity.setContentView(field)
        field.requestFocus()
        val info = EditorInfo()
        val connection = field.onCreateInputConnection(info) ?: BaseInputConnection(field, false)
        info.packageName = packageName
        (service.onCreateInputMethodInterface() as InputMethod).startInput(connection, info)
        // Android gives the starting caret in the EditorInfo, not through onUpdateSelection.
        selection = Pair(field.selectionStart, field.selectionEnd)
        settle()
    }

    private fun waitForWords() {
        val settings = AppDatabase.getInstance(service).getSettingDao()
        while (runBlocking { settings.getByKey("initialized") } == null) Thread.sleep(10)
        settle()
    }

    /**
     * Runs the main looper until the database and the coroutines have been quiet for a while.
     */
    fun settle() {
        var quiet = 0
        while (quiet < 10) {
            Thread.sleep(5)
            if (shadowOf(Looper.getMainLooper()).isIdle) quiet++ else quiet = 0
            shadowOf(Looper.getMainLooper()).idle()
        }
        val start = field.selectionStart
        val end = field.selectionEnd
        if (Pair(start, end) != selection) {
            service.onUpdateSelection(selection.first, selection.second, start, end,
                BaseInputConnection.getComposingSpanStart(field.text), BaseInputConnection.getComposingSpanEnd(field.text))
            selection = Pair(start, end)
            settle()
        }
    }

    /**
     * Puts the caret at that position, as a tap in the field does, and lets WKT9 hear of it.
     */
    fun moveCaret(position: Int) {
        field.setSelection(position)
        settle()
    }

    fun pause(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        settle()
    }

    fun type(keys: String) = keys.trim().split(Regex("\\s+")).forEach { token ->
        when {
            token == "_" -> pause(1000)
            token.startsWith("@") -> row(token.drop(1).removeSuffix("~").toInt()).let {
                if (token.endsWith("~")) it.performLongClick() else it.performClick()
                settle()
            }
            token.endsWith("~") -> press(token.dropLast(1), 1)
            token.contains("+") -> press(token.substringBefore("+"), token.substringAfter("+").toInt())
            else -> press(token, 0)
        }
    }

    /**
     * Holds a key: its first repeat comes 400 ms after the down and carries FLAG_LONG_PRESS, the
     * others follow every 50 ms, and the release comes 100 ms after the last event.
     */
    fun press(name: String, repeats: Int) = release(name, hold(name, repeats))

    /**
     * Presses a key and keeps it down through its repeats; returns the time of the down.
     */
    fun hold(name: String, repeats: Int): Long {
        val down = SystemClock.uptimeMillis()
        send(KeyEvent(down, down, KeyEvent.ACTION_DOWN, code(name), 0))
        for (i in 1..repeats) {
            pause(if (i == 1) 400 else 50)
            val flags = if (i == 1) KeyEvent.FLAG_LONG_PRESS else 0
            send(KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, code(name), i, 0, -1, 0, flags))
        }
        return down
    }

    fun release(name: String, down: Long) {
        pause(100)
        send(KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code(name), 0))
    }

    private fun code(name: String) = KeyEvent.keyCodeFromString(codes[name] ?: "KEYCODE_$name")

    private fun send(event: KeyEvent) {
        if (!event.dispatch(service, service.keyDispatcherState, service)) field.dispatchKeyEvent(event)
        settle()
    }

    fun rows(): List<String> = (0 until suggestions().childCount).map {
        val row = suggestions().getChildAt(it)
        val text = row.findViewById<TextView>(R.id.suggestion_text).text.toString()
        if (row.id == R.id.current_suggestion) "[$text]" else text
    }

    fun row(index: Int): View = suggestions().getChildAt(index)

    private fun suggestions() = view.findViewById<LinearLayout>(R.id.suggestions)

    fun icon(): Int = ReflectionHelpers.getField(service, "mStatusIcon")

    fun iconName(): String = if (icon() == 0) "none" else service.resources.getResourceEntryName(icon())

    fun report() = "text: \"${field.text}\"\nbar: ${rows().joinToString(" ")}\nicon: ${iconName()}"

    companion object {
        private val codes = mapOf("*" to "KEYCODE_STAR", "#" to "KEYCODE_POUND", "B2" to "KEYCODE_BUTTON_2",
            "B4" to "KEYCODE_BUTTON_4", "LEFT" to "KEYCODE_DPAD_LEFT", "RIGHT" to "KEYCODE_DPAD_RIGHT",
            "UP" to "KEYCODE_DPAD_UP", "DOWN" to "KEYCODE_DPAD_DOWN", "CENTER" to "KEYCODE_DPAD_CENTER")

        val fields = mapOf(
            "text" to InputType.TYPE_CLASS_TEXT,
            "sentences" to (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES),
            "password" to (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD),
            "email" to (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS),
            "number" to InputType.TYPE_CLASS_NUMBER,
            "phone" to InputType.TYPE_CLASS_PHONE,
            "none" to InputType.TYPE_NULL
        )
    }
}
