package net.talteren.wkt9.t9

import android.database.sqlite.SQLiteConstraintException
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import net.talteren.wkt9.WKT9
import net.talteren.wkt9.dao.SettingDao
import net.talteren.wkt9.dao.WordDao
import net.talteren.wkt9.entity.Setting
import net.talteren.wkt9.entity.Word
import net.talteren.wkt9.exception.MissingLetterCode
import net.talteren.wkt9.keypad.Keypad

class T9(
    // The WKT9 context.
    private val context: WKT9,
    // Keypad, used to get the code for a word.
    private val keypad: Keypad,
    // Setting data access object.
    private val settingDao: SettingDao,
    // Word data access object.
    private val wordDao: WordDao
) {
    // Log.
    private val tag = "WKT9"

    // Supervisor job for the coroutine scope.
    private val job = SupervisorJob()

    // Use the IO dispatcher for running linked coroutines (non-blocking).
    private val scope = CoroutineScope(Dispatchers.IO + job)

    /**
     * Populate the word database, unless it is already initialized.
     */
    fun initializeWords(locale: CharSequence) {
        // Runs on the IO dispatcher and returns at once. With the SupervisorJob, one failed launch
        // does not cancel others in this scope.
        scope.launch {
            // The flag is written only after every batch is read, so a run that throws partway is
            // repeated on the next call.
            if (settingDao.getByKey("initialized") == null) {
                Log.d(tag, "Initializing word database...")
                readWords(locale.toString())
                Setting.set("initialized", "t", settingDao)
            } else Log.d(tag, "Word database already initialized")
        }
    }

    /**
     * Build a word with its key code.
     */
    private fun getWord(word: String, weight: Int = 1, locale: String): Word {
        return Word(word, keypad.getCodeForWord(word), word.length, weight, locale)
    }

    /**
     * Read words from asset into the database, in batches of 1000.
     */
    private fun readWords(locale: String) {
        val words = ArrayList<Word>(1000)
        context.assets.open(locale + "/words.txt").bufferedReader().useLines { lines ->
            lines.chunked(1000).forEach {
                // One buffer is reused, so each insert holds only the current chunk.
                words.clear()
                var j = 0
                // A line "hello 5" gives weight 5 and a keypad-derived code, and "hello" alone
                // gives weight 0. Three fields take the third as the code.
                it.forEach { word ->
                    val parts = word.split("\\s".toRegex())
                    try {
                        if (parts.count() == 3) words.add(
                            j,
                            Word(parts[0], parts[2], parts[0].length, parts[1].toInt(), locale)
                        )
                        else words.add(
                            j,
                            getWord(
                                word = parts[0],
                                weight = if (parts.count() > 1) parts[1].toInt() else 0,
                                locale = locale
                            )
                        )
                        // j counts only added words, so a skipped word leaves no gap.
                        j++
                    } catch (e: MissingLetterCode) {
                        Log.w(tag, "Problem adding ${parts[0]}: ${e.message}")
                    }
                }
                // Blocks until the insert finishes, because the next chunk clears the shared
                // buffer.
                runBlocking {
                    try {
                        wordDao.insert(*words.toTypedArray())
                    } catch (e: SQLiteConstraintException) {
                        Log.d(tag, "Oh, Brother!")
                    }
                }
            }
        }
    }
}
