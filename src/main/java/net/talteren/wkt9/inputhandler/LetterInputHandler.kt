/*
 * Implements multi-tap letter entry. Each CHARACTER press cycles through the letters KeyLayout
 * lists for the key, shows the chosen letter as composing text and arms a timer that commits it
 * when the timer expires. On commit, the last letter is checked against the sentence and word
 * delimiters, which sets the shared wordStart and sentenceStart flags, and a finished word is
 * saved to the database for the current language. The space command saves the buffer at once and
 * cycles through punctuationMarks on repeated presses. Every command path reads or resets the
 * shared compose state (word, lastKey, repeats, timeoutJob), and the status icon follows the
 * effective cap mode.
 */
package net.talteren.wkt9.inputhandler

import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.textservice.SentenceSuggestionsInfo
import android.view.textservice.SpellCheckerSession
import android.view.textservice.SuggestionsInfo
import android.view.textservice.TextServicesManager

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import net.talteren.wkt9.IME
import net.talteren.wkt9.R
import net.talteren.wkt9.WKT9IME
import net.talteren.wkt9.dao.WordDao
import net.talteren.wkt9.db.AppDatabase
import net.talteren.wkt9.entity.Word
import net.talteren.wkt9.inputmode.InputMode
import net.talteren.wkt9.keypad.Command
import net.talteren.wkt9.keypad.Key
import net.talteren.wkt9.keypad.KeyEventStat
import net.talteren.wkt9.keypad.KeyLayout

class LetterInputHandler(
    val ime: IME,
    private var wkt9: WKT9IME,
    private var locale: Locale,
    private var composeTimeout: Long
) :
    DefaultInputHandler(wkt9),
    SpellCheckerSession.SpellCheckerSessionListener,
    InputHandler {
    private val db = AppDatabase.getInstance(wkt9)
    private val wordDao: WordDao = db.getWordDao()

    private var lastKey: Key? = null
    private var lastComposeChar: Char? = null
    private var lastIcon: Int? = null
    private var repeats = 0
    /**
     * Letters of the word being typed; the letter still being composed is always the last char.
     */
    private val word = StringBuilder()
    /**
     * Pending commit of the composing letter; while it is active, a letter is still being
     * composed.
     */
    private var timeoutJob: Job? = null

    private var spellCheckerSession = (wkt9.getSystemService(Context.TEXT_SERVICES_MANAGER_SERVICE) as TextServicesManager)
        .newSpellCheckerSession(null, locale, this, false)

    init {
        // Shows the icon for the starting cap mode, since lastIcon starts null and updateIcon only
        // posts changes.
        updateIcon()
    }

    override fun onSwitchLocale(locale: Locale) {
        // Words stored after this call are tagged with the new language.
        this.locale = locale
    }

    override fun onRunCommand(command: Command, key: Key, event: KeyEvent, stats: KeyEventStat) {
        when (command) {
            Command.CHARACTER -> composeCharacter(key)
            Command.CAP_MODE -> toggleCapMode(key)
            Command.DELETE -> delete()
            Command.FINISH_DELETE -> finishDelete()
            Command.INPUT_MODE -> inputMode(key)
            Command.NUMBER -> triggerOriginalKeyEvent(key)
            Command.RECORD -> wkt9.record()
            Command.SPACE -> finalizeWordOrSentence(stats)
            Command.TRANSCRIBE -> wkt9.transcribe()
            else -> Log.d(tag, "Command not implemented: $command")
        }
    }

    override fun onGetSuggestions(results: Array<out SuggestionsInfo>?) {}
    override fun onGetSentenceSuggestions(results: Array<out SentenceSuggestionsInfo>?) {}

    override fun onWordSelected(word: Word) {}

    override fun onDeleteWord(word: Word) {}

    override fun onFinishComposing() {}

    override fun toggleCapMode(key: Key) {
        super.toggleCapMode(key)
        updateIcon()
    }

    private fun composeCharacter(key: Key) {
        // Read before the cancel below turns isActive false; it decides whether a different key
        // must first commit the previous letter.
        val wasActive = timeoutJob?.isActive == true
        timeoutJob?.cancel()

        // The same key again means the last buffered letter is being cycled, so it is dropped and
        // repeats advances; after a timeout or delete, lastKey is null and the next press starts
        // fresh.
        if (lastKey == key) {
            repeats++
            word.deleteCharAt(word.length - 1)
        } else {
            resetKey(key)
            if (wasActive) {
                finishComposingChar()
            }
        }

        val chars = KeyLayout.chars[key] ?: return
        // For example, a key with three letters pressed a fourth time has repeats 3, giving index
        // 0, so the cycle wraps to the first letter.
        val idx = repeats % chars.size
        // Any non-null cap mode uppercases the letter, while lastComposeChar keeps the raw char
        // for the delimiter checks.
        val char = if (effectiveCapMode() == null) {
            chars[idx].toString()
        } else {
            chars[idx].toString().uppercase()
        }

        lastComposeChar = chars[idx]

        word.append(char)

        wkt9.onCompose(char)

        // Restarts the timer on each press, so a letter is committed only after composeTimeout
        // passes with no further press.
        setComposeTimeout()
    }

    private fun finalizeWordOrSentence(stats: KeyEventStat) {
        if (word.isNotEmpty()) {
            storeWord()
        }

        timeoutJob?.cancel()
        // Clears the repeat state so the next letter starts a new cycle.
        resetKey()

        // With repeats 0 the first mark is committed and nothing is deleted; with repeats 1 the
        // second mark replaces the first by deleting the first mark's length.
        val index = stats.repeats % punctuationMarks.size
        var stringIndex: Int? = null

        if (stats.repeats > 0) {
            stringIndex = (stats.repeats - 1) % punctuationMarks.size
        }

        var deleteLength = 0
        if (stringIndex != null) {
            deleteLength = punctuationMarks[stringIndex].length
        }

        wordStart = true
        // Only marks at indexes 1 to 3 start a new sentence.
        sentenceStart = index in 1..3

        wkt9.onCommit(punctuationMarks[index], deleteLength)

        updateIcon()
    }

    private fun finishDelete() {
        setCursorPositionStatus()
        updateIcon()
    }

    private fun resetKey(k: Key? = null) {
        lastKey = k
        repeats = 0
    }

    private fun storeWord() {
        // Copies the buffer before clearing it, so the coroutine keeps this word while new letters
        // are typed.
        val w = word.toString()
        // The lookup and insert run on the IO dispatcher, in a new scope not tied to this handler.
        val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        word.clear()

        // Insert the word only if it is not stored for this language yet
        scope.launch {
            val code = keypad.getCodeForWord(w)
            val wordEntity = Word(w, code, w.length, 0, locale.language)
            val storedWord = wordDao.selectWord(w, locale.language)
            if (storedWord == null) {
                wordDao.insert(wordEntity)
            }
        }
    }

    private fun finishComposingChar() {
        wkt9.onCommit()

        val isSentenceStart = sentenceDelimiters.contains(lastComposeChar)
        if (isSentenceStart) {
            sentenceStart = true
            wordStart = true
        } else if (wordDelimiters.contains(lastComposeChar)) {
            sentenceStart = false
            wordStart = true
        } else {
            wordStart = false
            sentenceStart = false
        }

        // A delimiter ends the word, so it is removed from the buffer and the letters before it
        // are stored; an empty remainder, as with two delimiters in a row, stores nothing.
        if (wordStart) {
            word.deleteCharAt(word.length - 1)

            if (word.isNotEmpty()) {
                storeWord()
            }
        }

        updateIcon()
    }

    private fun setComposeTimeout() {
        // The delayed commit runs on the main dispatcher; cancelling the job before the delay ends
        // drops that commit.
        timeoutJob = CoroutineScope(Dispatchers.Main + SupervisorJob()).launch {
            delay(composeTimeout)
            resetKey()
            finishComposingChar()
        }
    }

    private fun delete() {
        // Removes the last buffered letter, whether it is still composing or already committed.
        if (word.isNotEmpty()) {
            word.deleteCharAt(word.length - 1)
        }

        resetKey()

        val wasActive = timeoutJob?.isActive == true
        // A pending timer means a letter is still composing, so its composing text is cleared
        // instead of deleting committed text.
        if (wasActive) {
            timeoutJob?.cancel()
            wkt9.onCompose("")
        } else {
            wkt9.onDeleteText(1)
        }
    }

    private fun inputMode(key: Key) {
        // B4 switches to word input; any other INPUT_MODE key switches to number input.
        if (key == Key.B4) {
            wkt9.onSwitchInputHandler(InputMode.Word)
        } else {
            wkt9.onSwitchInputHandler(InputMode.Number)
        }
    }

    private fun updateIcon() {
        val capMode = effectiveCapMode()
        // Word and sentence capitalisation share one icon; the callback fires only when the icon
        // differs from lastIcon.
        val icon = when (capMode) {
            TextUtils.CAP_MODE_CHARACTERS -> R.drawable.letter_upper
            TextUtils.CAP_MODE_WORDS -> R.drawable.letter_cap
            TextUtils.CAP_MODE_SENTENCES -> R.drawable.letter_cap
            else -> R.drawable.letter_lower
        }
        if (lastIcon != icon) {
            wkt9.onUpdateStatusIcon(icon)
            lastIcon = icon
        }
    }
}
