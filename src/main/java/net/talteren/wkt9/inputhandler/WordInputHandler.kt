/*
 * Turns T9-style digit presses into dictionary words. Each letter key appends its digit to a
 * codeword, and every change cancels the previous lookup and starts a new one that asks the word
 * table for up to ten candidates in the current locale's language. Non-empty results go to wkt9
 * together with the effective cap mode, while an empty result marks the codeword stale so that
 * later digits are dropped. Finishing composition clears the codeword and raises the weight of the
 * candidate selected last, if there is one. onRunCommand routes every key command, and the status
 * icon follows the locale and the cap mode.
 */
package net.talteren.wkt9.inputhandler

import android.text.InputType
import android.util.Log
import android.view.KeyEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import net.talteren.wkt9.IME
import net.talteren.wkt9.WKT9IME
import net.talteren.wkt9.dao.WordDao
import net.talteren.wkt9.db.AppDatabase
import net.talteren.wkt9.entity.Word
import net.talteren.wkt9.inputmode.InputMode
import net.talteren.wkt9.keypad.Command
import net.talteren.wkt9.keypad.Key
import net.talteren.wkt9.keypad.KeyEventStat
import net.talteren.wkt9.keypad.KeyLayout
import java.util.Locale

class WordInputHandler(
        val ime: IME,
        private val wkt9: WKT9IME,
        private var locale: Locale
) : DefaultInputHandler(wkt9) {
    /**
     * Digits typed for the word being composed. It is emptied when composing finishes, on record,
     * and when a delete removes its last digit.
     */
    private val codeword = StringBuilder()
    private val db = AppDatabase.getInstance(wkt9)
    private var queryJob: Job? = null
    /**
     * Each finished lookup sets this flag, and it is true only when the codeword matched no words.
     */
    private var staleCodeword = false
    private val wordDao: WordDao = db.getWordDao()
    private var lastSelectedWord: Word? = null
    /**
     * Lookups run on the main dispatcher, so the flag updates and wkt9 callbacks happen on the
     * main thread. SupervisorJob keeps one failed child from cancelling the other jobs in the
     * scope.
     */
    private val queryScope: CoroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val ioScope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    init {
        updateIcon()
    }

    override fun toggleCapMode(key: Key) {
        super.toggleCapMode(key)
        updateIcon()
    }

    // Repeated presses cycle through the separators, replacing the one committed before.
    private fun finalizeWordOrSentence(stats: KeyEventStat) {
        val characters = listOf(" ", ". ", "? ", "! ", ", ", ": ", "; ")
        // Worked example: repeats 0 commits " " and replaces nothing. Repeats 2 commits "? " and
        // replaces the two characters of ". ". Repeats 7 wraps to " " and replaces "; " at index
        // 6.
        val index = stats.repeats % characters.size
        val previous = if (stats.repeats > 0) {
            (stats.repeats - 1) % characters.size
        } else {
            null
        }
        val replaceLength = if (previous != null) characters[previous].length else 0
        wkt9.onCommit(characters[index], replaceLength)
        // Indices 1 to 3 are the period, question mark and exclamation mark, so only these start a
        // new sentence.
        setSentenceStart(index in 1..3)
        updateIcon()
    }

    override fun onDeleteWord(word: Word) {
        ioScope.launch {
            wordDao.delete(word.id)
            // Re-runs the lookup, on the main scope, so the deleted word drops out of the current
            // candidates.
            queryScope.launch { handleCodewordChange(codeword) }
        }
    }

    override fun onSwitchLocale(locale: Locale) {
        this.locale = locale
        updateIcon()
    }

    override fun onFinishComposing() {
        queryJob?.cancel()
        codeword.clear()
        // This must run before lastSelectedWord is cleared below, or the selected word would never
        // gain weight.
        increaseWordWeight()
        staleCodeword = false
        lastSelectedWord = null
    }

    override fun onRunCommand(command: Command, key: Key, event: KeyEvent, stats: KeyEventStat) {
        when(command) {
            Command.CHARACTER -> buildCodeword(key)
            Command.SPACE -> finalizeWordOrSentence(stats)
            Command.DELETE -> delete(event.repeatCount)
            Command.FINISH_DELETE -> finishDelete()
            Command.ENTER -> enter(key)
            Command.MOVE_CURSOR -> moveCursor(key)
            Command.CAP_MODE -> toggleCapMode(key)
            Command.INPUT_MODE -> inputMode(key)
            Command.RECORD -> record()
            Command.TRANSCRIBE -> transcribe()
            Command.NUMBER -> triggerOriginalKeyEvent(key)
            else -> Log.d(tag, "Command not implemented: $command")
        }
    }

    private fun record() {
        if (codeword.isNotEmpty()) {
            wkt9.onCommit()
            codeword.clear()
        }
        wkt9.record()
    }

    private fun transcribe() {
        wkt9.transcribe()
    }

    override fun onWordSelected(word: Word) {
        lastSelectedWord = word
    }

    private fun buildCodeword(key: Key) {
        // Once a lookup has found no candidates, further digits are ignored until a delete or
        // finished composing resets this flag.
        if (staleCodeword) {
            return
        }
        // The key is mapped to its digit, so the codeword holds digits and not letters.
        val number = KeyLayout.numeric[key]
        codeword.append(number)
        queryJob?.cancel()
        handleCodewordChange(codeword)
    }

    private fun delete(repeatCount: Int) {
        // Editing the codeword means the earlier selection should not gain weight, and a pending
        // lookup or an empty result belongs to the codeword before the delete.
        lastSelectedWord = null
        queryJob?.cancel()
        staleCodeword = false
        // With two or more digits, one is trimmed and the lookup runs again. With one digit, the
        // codeword and the composing text are emptied. With no codeword, one character of the text
        // goes through wkt9.
        if (codeword.length > 1) {
            codeword.deleteCharAt(codeword.length - 1)
            handleCodewordChange(codeword)
        } else if (codeword.isNotEmpty() && repeatCount > 1) {
            codeword.clear()
            wkt9.onCompose("")
        } else if (codeword.isNotEmpty()) {
            codeword.clear()
            wkt9.onCompose("")
        } else {
            wkt9.onDeleteText(1)
        }
    }

    private fun finishDelete() {
        setCursorPositionStatus()
        updateIcon()
    }

    private fun enter(key: Key) {
        if (codeword.isNotEmpty()) {
            wkt9.onCommit("")
        } else {
            triggerOriginalKeyEvent(key)
        }
    }

    private fun handleCodewordChange(codeword: StringBuilder) {
        queryJob?.cancel()
        // The shared builder is read only when the coroutine runs, so the query uses the codeword
        // as it stands then. Because of the cancel above, only the latest change's results reach
        // wkt9.
        queryJob = queryScope.launch(Dispatchers.Main) {
            val words = wordDao.findCandidates(locale.language, codeword.toString(), 10)
            staleCodeword = words.isEmpty()
            if (words.isNotEmpty())
            {
                wkt9.onWords(words, effectiveCapMode())
            }
        }
    }

    private fun increaseWordWeight() {
        // Only a word picked since the last reset gains weight, and the update runs on the
        // main-dispatcher scope.
        val word = lastSelectedWord ?: return
        queryScope.launch {
            wordDao.increaseWeight(word.id)
        }
    }

    private fun inputMode(key: Key) {
        // A pending codeword is committed first so that it survives the handler switch. B4 selects
        // number mode, and any other key selects letter mode.
        if (codeword.isNotEmpty()) {
            wkt9.onCommit()
        }
        if (key == Key.B4) {
            wkt9.onSwitchInputHandler(InputMode.Number)
        }
        else {
            wkt9.onSwitchInputHandler(InputMode.Letter)
        }
    }

    private fun moveCursor(key: Key) {
        // With no codeword, the cursor key passes through unchanged. Otherwise right and left step
        // through the candidates, and any other key does nothing.
        if (codeword.isEmpty()) {
            triggerOriginalKeyEvent(key)
        } else if (key == Key.RIGHT) {
            wkt9.onNextWord()
        } else if (key == Key.LEFT) {
            wkt9.onPreviousWord()
        }
    }

    private fun updateIcon() {
        val caseName = when(effectiveCapMode()) {
            InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS -> {
                "upper"
            }
            InputType.TYPE_TEXT_FLAG_CAP_WORDS,
            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES -> {
                "cap"
            }
            else -> {
                "lower"
            }
        }
        // Example: locale en_US with cap-words mode gives "word_en_us_cap". If no drawable has
        // that name, getIdentifier returns 0.
        val iconName = "word_${locale}_$caseName".replace('-', '_').lowercase()
        val id = wkt9.resources.getIdentifier(iconName, "drawable", wkt9.packageName)
        wkt9.onUpdateStatusIcon(id)
    }
}
