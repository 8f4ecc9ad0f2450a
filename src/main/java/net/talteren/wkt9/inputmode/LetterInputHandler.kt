package net.talteren.wkt9.inputmode

import android.content.Context
import android.text.InputType
import android.util.Log
import android.view.KeyEvent
import android.view.textservice.SentenceSuggestionsInfo
import android.view.textservice.SpellCheckerSession
import android.view.textservice.SuggestionsInfo
import android.view.textservice.TextServicesManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.talteren.wkt9.R
import net.talteren.wkt9.WKT9
import net.talteren.wkt9.WKT9Interface
import net.talteren.wkt9.dao.WordDao
import net.talteren.wkt9.db.AppDatabase
import net.talteren.wkt9.entity.Word
import net.talteren.wkt9.exception.MissingLetterCode
import net.talteren.wkt9.keypad.Command
import net.talteren.wkt9.keypad.Key
import net.talteren.wkt9.keypad.KeyEventStat
import net.talteren.wkt9.keypad.KeyLayout
import java.util.Locale

/**
 * Multi-tap letter input. Repeated presses of one key cycle through that key's letters as
 * candidates, and content mirrors the editor text so capitalization and the last word can be
 * worked out locally.
 */
class LetterInputHandler(wkt9: WKT9Interface, context: WKT9): InputHandler(wkt9, context), SpellCheckerSession.SpellCheckerSessionListener {

    // Set while a candidate is being composed.
    private var candidateIndex: Int? = null

    // Used to undo an incorrect candidate by index.
    private var composeRangeStart: Int? = null
    private var composeRangeEnd: Int? = null

    // Letter input specific variables.
    private var sentenceStart = false
    private var wordStart = false
    private val candidates: MutableList<String> = mutableListOf()
    /**
     * Restarted on every letter press. When it fires, the shown candidate is committed.
     */
    private var timeoutJob: Job? = null

    // Content tracks all composed and committed text.
    private val content = StringBuilder()

    // Coroutine scopes for database queries and candidate timeouts.
    private val queryScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Both run on the main dispatcher, so timeout callbacks touch candidates on the same thread as
     * key handling. SupervisorJob keeps one failed child from cancelling the whole scope.
     */
    private val timeoutScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // Database vars.
    private val db: AppDatabase
    private val wordDao: WordDao

    // Spell check vars.
    private val locale: Locale
    private var spellCheckerSession: SpellCheckerSession? = null

    init {
        val textServicesManager = context.getSystemService(Context.TEXT_SERVICES_MANAGER_SERVICE) as TextServicesManager

        mode = InputMode.Letter
        capMode = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES

        db = AppDatabase.getInstance(context)
        wordDao = db.getWordDao()

        locale = Locale.forLanguageTag("en-US")
        // With the last argument false, the session uses the given locale instead of the user's
        // spell checker language setting.
        spellCheckerSession = textServicesManager.newSpellCheckerSession(null, locale, this, false)

        Log.d(tag, "Started $mode input mode.")
    }

    /**
     * Switch capitalization mode and refresh the status icon.
     */
    override fun capMode(key: Key) {
        super.capMode(key)
        updateIcon()
    }

    /**
     * Finish word or sentence depending on key event stats.
     *
     * Offers space, sentence-end, and other punctuation.
     */
    override fun finalizeWordOrSentence(stats: KeyEventStat) {
        // Only the first press commits the pending letter and records the finished word; repeated
        // presses keep cycling the punctuation.
        if (stats.repeats == 0) {
            timeoutJob?.cancel()
            clearCandidates(finishComposing = true)
            storeLastWord()
        }

        candidates.clear()
        candidates.addAll(punctuation)
        // The index wraps with the repeat count, so the first press selects " " and the second ".
        // ".
        wkt9.onCandidates(candidates, stats.repeats % candidates.size)
    }

    /**
     * When candidate approved by user, and align internal vars to match.
     */
    override fun onCandidateSelected(index: Int) {
        val candidate = candidates[index]

        // With no candidate composed yet, the range is empty at the cursor, so the first selection
        // inserts and later ones replace it. Example: at cursor 5, "a" sets the range to 5..6,
        // then "b" replaces 5..6.
        val start = composeRangeStart ?: cursorPosition
        val end = composeRangeEnd ?: cursorPosition

        // Update range positions.
        content.replace(start, end, candidate)

        candidateIndex = index
        composeRangeStart = start
        composeRangeEnd = start + candidate.length

        // Passes the previous end so the editor replaces the earlier candidate rather than
        // appending.
        wkt9.onCompose(candidate, start, end)
    }

    /**
     * Reset all composing state when input finishes.
     */
    override fun onFinish() {
        // Cancelled first so a pending timeout cannot commit anything after the reset.
        timeoutJob?.cancel()
        clearCandidates(finishComposing = true)

        cursorPosition = 0
        sentenceStart = false
        wordStart = false

        content.clear()
    }

    /**
     * Fetch suggestions for each word in text.
     */
    override fun onGetSuggestions(results: Array<out SuggestionsInfo>?) {
        TODO("Not yet implemented")
    }

    /**
     * Fetch suggestions for each sentence in text.
     */
    override fun onGetSentenceSuggestions(results: Array<out SentenceSuggestionsInfo>?) {
        TODO("Not yet implemented")
    }

    /**
     * Insert text directly into input field.
     */
    override fun onInsertText(text: CharSequence) {
        // Finishes any pending candidate first so the inserted text does not replace it.
        clearCandidates(finishComposing = true)
        content.replace(cursorPosition, cursorPosition, text.toString())
        wkt9.onCompose(text.toString(), cursorPosition, cursorPosition)
        // Leaves the cursor just after the inserted text.
        wkt9.onFinishComposing(cursorPosition + text.length)
    }

    /**
     * Receive when super class finished determining the corresponding command for specified key event.
     */
    override fun onRunCommand(command: Command, key: Key, event: KeyEvent, stats: KeyEventStat) {
        when (command) {
            Command.CAP_MODE -> capMode(key)
            Command.CHARACTER -> composeCharacter(key, stats)
            Command.DELETE -> delete()
            Command.INPUT_MODE -> inputMode(key)
            Command.MOVE_CURSOR -> moveCursor()
            Command.NUMBER -> onInsertText(KeyLayout.numeric.getValue(key).toString())
            Command.RECORD -> wkt9.onRecord(true)
            Command.SPACE -> finalizeWordOrSentence(stats)
            Command.TRANSCRIBE -> wkt9.onTranscribe()
            else -> Log.d(tag, "Command not implemented: $command")
        }
    }

    /**
     * Receive when cursor position changes in input field to determine input mode compatibility.
     */
    override fun onUpdateCursorPosition(cursorPosition: Int) {
        super.onUpdateCursorPosition(cursorPosition)

        try {
            // Throws when the editor cursor lies past the end of content. In that case the
            // previous sentence and word flags are kept.
            val textBeforeCursor = content.substring(0, composeRangeStart ?: cursorPosition)
            val cursorPositionInfo = getCursorPositionInfo(textBeforeCursor)

            sentenceStart = cursorPositionInfo.startSentence
            wordStart = cursorPositionInfo.startWord
        } catch (e: Exception) {
            Log.d(tag, "Cursor position out of range.\n" +
                    "Content length: ${content.length}\n" +
                    "Cursor position: $cursorPosition",
                e
            )
        }

        // Runs even when the lookup failed, so the icon still follows the current cap mode.
        updateIcon()
    }

    /**
     * Receive when view is first focused.
     */
    override fun onStart(typeClass: Int, typeVariations: Int, typeFlags: Int) {
        // Determine if a default caps mode is necessary.
        capMode = getDefaultCapMode(typeFlags)

        // Reseeds content from the editor text; when no text is returned, content is cleared.
        wkt9.onGetText()?.let {
            content.replace(0, content.length, it.toString())
        } ?: run {
            content.clear()
        }
    }

    /**
     * Compose text as user interacts with keys.
     */
    private fun composeCharacter(key: Key, stats: KeyEventStat) {
        // Keys with no letters in the layout are ignored.
        val keys = KeyLayout.en_US[key] ?: return
        val capitalize = Capitalize(capMode)

        // Clears candidates on first key press.
        if (stats.repeats == 0) {
            clearCandidates(finishComposing = true)
            // The sentence and word start flags now follow the text before the cursor again.
            onUpdateCursorPosition(cursorPosition)
        }

        candidates.clear()
        for (character in keys) {
            val updated = capitalize.character(character, sentenceStart, wordStart)
            candidates.add(updated)
        }

        // Example: a key with three letters pressed three times (repeats 2) selects the third
        // letter.
        wkt9.onCandidates(candidates, stats.repeats % candidates.size)

        timeoutJob?.cancel()
        // Each press restarts the 400 ms window. Once it passes without another press, the shown
        // letter is committed.
        timeoutJob = timeoutScope.launch {
            delay(400L)

            clearCandidates(finishComposing = true)
            // The next press of the same key starts a new letter.
            stats.keyCode = 0
        }
    }

    /**
     * Called clear candidates event. Resets all in-editor composition variables to initial values.
     *
     * When true, updates InputConnection to finish editing composing text.
     */
    private fun clearCandidates(finishComposing: Boolean = false) {
        // Strip composing spans to prevent InputConnection from removing changes all together.
        if (finishComposing && candidateIndex != null) {
            // Only a selected candidate leaves composing text behind to finish.
            wkt9.onFinishComposing(cursorPosition)
        }

        candidateIndex = null
        composeRangeStart = null
        composeRangeEnd = null

        candidates.clear()
        wkt9.onClearCandidates()
    }

    /**
     * Delete last committed or composing text.
     */
    private fun delete() {
        // Undo any candidate change.
        if (candidateIndex != null) {
            // Removes the whole composed candidate instead of a single character.
            undoCandidate()
        } else if (content.isNotEmpty() && cursorPosition > 0) {
            content.deleteCharAt(minOf(cursorPosition, content.length) - 1)
            wkt9.onDeleteText(1, 0, finishComposing = true)
        }
    }

    /**
     * Splits and returns last word from available content that led up to current cursor position.
     */
    private fun getLastWord(): String {
        val lastText = content.substring(0, cursorPosition)
        // Trailing whitespace makes the last element empty, e.g. "hi there " yields "", which
        // storeLastWord skips.
        val words = lastText.split("\\s+".toRegex())

        return words.last()
    }

    /**
     * Determine which input mode to switch to.
     */
    private fun inputMode(key: Key) {
        if (key == Key.B4) {
            wkt9.onSwitchInputHandler(InputMode.Word)
        } else {
            wkt9.onSwitchInputHandler(InputMode.Number)
        }
    }

    /**
     * Strip composing spans from cursor position only.
     */
    private fun moveCursor() {
        // Stops composing at current cursor position upon next cursor change.
        timeoutJob?.cancel()
        clearCandidates(finishComposing = true)
    }

    /**
     * Stores last word into database to analyze key strokes.
     */
    private fun storeLastWord() {
        val lastWord = getLastWord()

        // Skip words shorter than two characters.
        if (lastWord.length < 2) return

        try {
            // Throws MissingLetterCode when a character has no key code.
            val keystrokes = keypad.getCodeForWord(lastWord)
            val word = Word(lastWord, keystrokes, lastWord.length, 1, "en_US")

            // The insert runs as a coroutine, so this returns before the word is stored. A word
            // already stored keeps its row and weight.
            queryScope.launch { if (wordDao.selectWord(lastWord, "en_US") == null) wordDao.insert(word) }
        } catch (e: MissingLetterCode) {
            Log.d(tag, "Ignoring word because it contains characters unknown.")
        }
    }

    /**
     * Undo an incorrect candidate change.
     */
    private fun undoCandidate() {
        val start = composeRangeStart ?: cursorPosition
        val end = composeRangeEnd ?: cursorPosition

        // Composing an empty string over the range removes the candidate from the editor.
        wkt9.onCompose("", start, end)
        content.delete(start, end)
        // Not finishing composition here, since the composed text is now empty.
        clearCandidates()
    }

    /**
     * Update status icon shown in status bar depending on the capitalization mode.
     */
    private fun updateIcon() {
        val icon = when {
            // Sentence and word modes show the capital icon only at a sentence or word start. A
            // null cap mode falls through to lowercase.
            capMode == InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS ->
                R.drawable.alpha_en_us_upper
            capMode == InputType.TYPE_TEXT_FLAG_CAP_SENTENCES ||
                    capMode == InputType.TYPE_TEXT_FLAG_CAP_WORDS ->
                if (sentenceStart || capMode == InputType.TYPE_TEXT_FLAG_CAP_WORDS && wordStart) {
                    R.drawable.alpha_en_us_cap
                } else {
                    R.drawable.alpha_en_us_lower
                }
            else -> R.drawable.alpha_en_us_lower
        }

        wkt9.onUpdateStatusIcon(icon)
    }
}
