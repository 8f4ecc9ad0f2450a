/*
 * Implements word-mode typing from a phone keypad: character keys add digits to a codeword, and
 * each change launches a query for dictionary words whose code starts with it. The matches,
 * capitalised for the cap mode and sentence start, become candidates. Selecting a candidate writes
 * it into a compose range in both the local text mirror and the editor. Committing clears the
 * codeword and candidates and raises the weight of the selected word, while deleting steps back
 * through the codeword, then the composed candidate, then plain text. Cursor updates recompute the
 * sentence and word start flags that drive capitalisation and the status icon.
 */
package net.talteren.wkt9.inputmode

import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import net.talteren.wkt9.R
import net.talteren.wkt9.WKT9
import net.talteren.wkt9.WKT9Interface
import net.talteren.wkt9.dao.SettingDao
import net.talteren.wkt9.dao.WordDao
import net.talteren.wkt9.db.AppDatabase
import net.talteren.wkt9.keypad.Command
import net.talteren.wkt9.keypad.Key
import net.talteren.wkt9.keypad.KeyEventStat
import net.talteren.wkt9.keypad.KeyLayout
import net.talteren.wkt9.t9.T9

class WordInputHandler(wkt9: WKT9Interface, context: WKT9) : InputHandler(wkt9, context) {
  /**
   * Mirror of the editor text, edited alongside every compose and delete call so the text before
   * the cursor can be inspected locally.
   */
  private val content = StringBuilder()
  private val codeword = StringBuilder()
  private val candidates = mutableListOf<String>()
  // The dictionary's own spelling of each candidate as shown, which may be capitalised.
  private val words = mutableMapOf<String, String>()
  /**
   * Null means no candidate is composed; composeRangeStart and composeRangeEnd then bound the
   * composed word inside content.
   */
  private var candidateIndex: Int? = null
  private var composeRangeStart: Int? = null
  private var composeRangeEnd: Int? = null
  private var sentenceStart = false
  private var wordStart = false
  /**
   * Set when a query finds no words; buildCodeword ignores keys until a delete or a codeword clear
   * resets it.
   */
  private var staleCodeword = false
  /**
   * Queries and their candidate updates run on the main dispatcher, and queryJob holds only the
   * latest one.
   */
  private val queryScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
  private val ioScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
  private var queryJob: Job? = null

  private val db: AppDatabase
  private val wordDao: WordDao
  private val settingDao: SettingDao
  private val t9: T9

  init {
    mode = InputMode.Word
    capMode = TextUtils.CAP_MODE_SENTENCES
    db = AppDatabase.getInstance(context)
    wordDao = db.getWordDao()
    settingDao = db.getSettingDao()
    t9 = T9(context, keypad, settingDao, wordDao)
    t9.initializeWords("en_US")
    Log.d(tag, "Started $mode input mode.")
  }

  private fun buildCodeword(key: Key) {
    // A codeword with no matching words is not extended further.
    if (staleCodeword) return

    // If no longer composing from codeword candidates and this is the first key in a codeword,
    // commit and clear the candidates from the prior codeword.
    if (codeword.isEmpty() && candidateIndex != null) {
      clearCandidates(finishComposing = true)
      // The sentence and word start flags now follow the text before the cursor again.
      onUpdateCursorPosition(cursorPosition)
    }

    // For a key that maps to digit 4, a codeword of "43" becomes "434".
    val digit = KeyLayout.numeric[key]
    codeword.append(digit)
    handleCodewordChange(codeword)
  }

  private fun clearCandidates(finishComposing: Boolean) {
    candidateIndex = null
    composeRangeStart = null
    composeRangeEnd = null
    candidates.clear()

    wkt9.onClearCandidates()
    if (finishComposing) wkt9.onFinishComposing(cursorPosition)
  }

  private fun clearCodeword(selected: Boolean) {
    staleCodeword = false
    codeword.clear()
    // Only a selection raises a weight; undo paths pass false.
    if (!selected) return

    // If codeword is cleared by a candidate selection, increase its weight.
    candidateIndex?.let {
      val selectedWord = candidates[it]
      if (selectedWord.isNotEmpty()) {
        // The lookup yields the stored spelling, not the capitalised form shown.
        increaseWordWeight(words[selectedWord] ?: selectedWord)
      }
    }
  }

  override fun capMode(key: Key) {
    super.capMode(key)
    updateIcon()
    // Re-querying makes the shown candidates follow the new capitalisation.
    if (codeword.isNotEmpty()) handleCodewordChange(codeword)
  }

  private fun commit() {
    if (codeword.isNotEmpty()) clearCodeword(selected = true)
    if (candidates.isNotEmpty()) clearCandidates(finishComposing = true)
  }

  private fun delete() {
    staleCodeword = false
    // Deletion removes the innermost layer first: one codeword digit, then the last digit together
    // with its composed word, then a composed candidate, then one character of text.
    if (codeword.length > 1) {
      reduceCodeword()
    } else if (codeword.isNotEmpty()) {
      undoCodeword()
    } else if (candidateIndex != null) {
      undoCandidate()
    } else if (content.isNotEmpty() && cursorPosition > 0) {
      // The minOf clamps a cursor that lies past the mirrored text.
      content.deleteCharAt(minOf(cursorPosition, content.length) - 1)
      wkt9.onDeleteText(1, 0, false)
    }
  }

  private fun handleCodewordChange(codeword: StringBuilder) {
    // Cancelling the previous query means fast typing only publishes results for the newest
    // codeword.
    queryJob?.cancel()
    queryJob = queryScope.launch {
      if (!queryT9Candidates(codeword, 25)) {
        staleCodeword = true
      } else {
        wkt9.onCandidates(candidates, 0)
      }
    }
  }

  private fun increaseWordWeight(word: String) {
    queryScope.launch {
      wordDao.increaseWeight(word)
    }
  }

  private fun inputMode(key: Key) {
    if (key == Key.B4) {
      wkt9.onSwitchInputHandler(InputMode.Number)
    } else {
      wkt9.onSwitchInputHandler(InputMode.Letter)
    }
  }

  private fun moveCursor() {
    commit()
  }

  private fun record() {
    commit()
    wkt9.onRecord(true)
  }

  private fun reduceCodeword() {
    codeword.deleteCharAt(codeword.length - 1)
    handleCodewordChange(codeword)
  }

  private fun updateIcon() {
    val icon = when {
      capMode == TextUtils.CAP_MODE_CHARACTERS -> {
        R.drawable.word_en_us_upper
      }
      capMode == TextUtils.CAP_MODE_WORDS || capMode == TextUtils.CAP_MODE_SENTENCES -> {
        // The && binds first, so capitals follow sentence start in both modes but word start only
        // in CAP_MODE_WORDS.
        if (sentenceStart || capMode == TextUtils.CAP_MODE_WORDS && wordStart) R.drawable.word_en_us_cap else R.drawable.word_en_us_lower
      }
      else -> R.drawable.word_en_us_lower
    }
    wkt9.onUpdateStatusIcon(icon)
  }

  private fun undoCodeword() {
    // The composed text is removed before the codeword is cleared, so nothing gains weight.
    undoCandidate()
    clearCodeword(selected = false)
  }

  private fun undoCandidate() {
    // Without a composed candidate the range is empty at the cursor, so nothing is removed.
    val start = composeRangeStart ?: cursorPosition
    val end = composeRangeEnd ?: cursorPosition
    wkt9.onCompose("", start, end)
    content.delete(start, end)
    clearCandidates(finishComposing = false)
  }

  override fun finalizeWordOrSentence(stats: KeyEventStat) {
    if (codeword.isNotEmpty()) commit()

    candidates.clear()
    candidates.addAll(punctuation)
    // The repeat count wraps over the punctuation list; with four entries, five repeats select
    // index 1.
    wkt9.onCandidates(candidates, stats.repeats % candidates.size)
  }

  override fun onCandidateSelected(index: Int) {
    val word = candidates[index]
    val start = composeRangeStart ?: cursorPosition
    val end = composeRangeEnd ?: cursorPosition
    // With content "ab" and nothing composed, selecting "hi" fills 2..2 and sets the range to
    // 2..4; a later "ho" then replaces 2..4.
    content.replace(start, end, word)
    candidateIndex = index
    composeRangeStart = start
    composeRangeEnd = start + word.length
    // The editor receives the old end so it replaces the previously composed word.
    wkt9.onCompose(word, start, end)
  }

  override fun onInsertText(text: CharSequence) {
    // Any pending word is committed first, so the inserted text lands after it.
    commit()
    content.replace(cursorPosition, cursorPosition, text.toString())
    wkt9.onCompose(text.toString(), cursorPosition, cursorPosition)
    // Composing ends after the inserted text.
    wkt9.onFinishComposing(cursorPosition + text.length)
  }

  override fun onFinish() {
    // Cancelling first stops a late query from repopulating candidates after the reset.
    queryJob?.cancel()
    commit()
    cursorPosition = 0
    sentenceStart = false
    wordStart = false
    content.clear()
  }

  override fun onLongClickCandidate(text: String) {
    // The delete uses the stored spelling and runs on the IO scope.
    ioScope.launch {
      wordDao.delete(words[text] ?: text, "en_US")
      // The candidates are rebuilt after the removal, back on the main scope.
      queryScope.launch { if (codeword.isNotEmpty()) handleCodewordChange(codeword) }
    }
  }

  override fun onRunCommand(command: Command, key: Key, event: KeyEvent, stats: KeyEventStat) {
    when (command) {
      Command.CAP_MODE -> capMode(key)
      Command.CHARACTER -> buildCodeword(key)
      Command.DELETE -> delete()
      Command.INPUT_MODE -> inputMode(key)
      Command.MOVE_CURSOR -> moveCursor()
      Command.NUMBER -> onInsertText(KeyLayout.numeric.getValue(key).toString())
      Command.RECORD -> record()
      Command.SPACE -> finalizeWordOrSentence(stats)
      Command.TRANSCRIBE -> wkt9.onTranscribe()
      else -> Log.d(tag, "Command not implemented: $command")
    }
  }

  override fun onStart(typeClass: Int, typeVariations: Int, typeFlags: Int) {
    capMode = getDefaultCapMode(typeFlags)
    val editorText = wkt9.onGetText()
    if (editorText != null) {
      // The mirror is reloaded from the editor; if the editor returns null, it is emptied.
      content.replace(0, content.length, editorText.toString())
    } else {
      content.clear()
    }
  }

  override fun onUpdateCursorPosition(cursorPosition: Int) {
    super.onUpdateCursorPosition(cursorPosition)

    try {
      // Only text before the composed word counts, so the word being typed does not change its own
      // start flags. If a position lies outside content, substring throws, and the flags keep
      // their old values.
      val text = content.substring(0, composeRangeStart ?: cursorPosition)
      val info = getCursorPositionInfo(text)
      sentenceStart = info.startSentence
      wordStart = info.startWord
    } catch (e: Exception) {
      Log.d(tag, "Cursor position out of range", e)
    }

    updateIcon()
  }

  /**
   * Returns false, keeping the candidates of the last codeword that had words, when none match.
   */
  private suspend fun queryT9Candidates(codeWord: StringBuilder, limit: Int = 10): Boolean {
    // The trailing % makes this a prefix match, so codeword "43" also returns longer words whose
    // codes begin with 43.
    val results = wordDao.findCandidates(code = "$codeWord%", limit = limit)
    if (results.isEmpty()) return false
    val capitalize = Capitalize(capMode)
    // Old candidates are replaced only after a non-empty result, which is what keeps the previous
    // list when nothing matches.
    candidates.clear()
    words.clear()
    for (result in results) {
      val word = capitalize.word(result.word, sentenceStart)
      candidates.add(word)
      words[word] = result.word
    }
    return true
  }

}
