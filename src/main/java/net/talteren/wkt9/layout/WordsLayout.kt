/*
 * Shows a horizontally scrolling row of words and tracks which one is highlighted. Setting words
 * inflates one TextView per word into the child LinearLayout with id words, then selects index 0.
 * next, previous and select highlight a word by calling onClick on its child. onClick paints that
 * child, stores its index and reports the word to the host. A long click removes a word, reports
 * it for deletion and reassigns words, which rebuilds the row.
 */
package net.talteren.wkt9.layout

import android.content.Context
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import net.talteren.wkt9.R
import net.talteren.wkt9.WKT9IME
import net.talteren.wkt9.entity.Word

class WordsLayout(context: Context, attributeSet: AttributeSet): HorizontalScrollView(context, attributeSet), View.OnClickListener, View.OnLongClickListener {
    /**
     * The host is the base context when the view gets a theme wrapper, and the context itself
     * otherwise; any other context makes the cast throw.
     */
    private var wkt9 = if (context is ContextThemeWrapper)
        context.baseContext as WKT9IME
    else
        context as WKT9IME
    var words: List<Word>? = null
    set(value) {
        // If the words layout is missing, the setter returns before storing value, so words keeps
        // its old list.
        val layout = clear() ?: return
        var wordCount = 0

        value?.let {
            for (word in it) {
                val wordView = wkt9.layoutInflater.inflate(R.layout.word, null) as TextView
                wordView.text = word.word
                wordView.setOnClickListener(this)
                wordView.setOnLongClickListener(this)
                layout.addView(wordView)

                wordCount++
            }
        }

        this.wordCount = wordCount
        current = 0
        field = value

        // With an empty or null list wordCount is 0, so select finds no child and no word is
        // reported.
        select(0)
    }
    private var wordCount = 0
    private var current = 0

    fun clear(): LinearLayout? {
        val layout = findViewById<LinearLayout>(R.id.words)
        layout?.removeAllViews()
        return layout
    }

    fun next() {
        // Wraps around: with 3 words, current 2 goes to 0.
        val word = if (current + 1 >= wordCount)
            0
        else
            current + 1

        select(word)
    }

    fun previous() {
        // Wraps the other way: with 3 words, current 0 gives 3 - 1 = 2, the last word.
        val word = if (current == 0)
            wordCount
        else
            current

        select(word - 1)
    }

    override fun onClick(v: View?) {
        val words = this.words ?: return
        val layout = findViewById<LinearLayout>(R.id.words)

        for (position in 0 until wordCount) {
            val view = layout.getChildAt(position)

            if (v != view) {
                view.background = null
                continue
            }

            view.background = ContextCompat.getDrawable(wkt9, R.drawable.button_radius)
            current = position

            wkt9.onWordSelected(words[position])
        }
    }

    override fun onLongClick(v: View?): Boolean {
        val words = this.words ?: return true
        val layout = findViewById<LinearLayout>(R.id.words)

        for (position in 0 until wordCount) {
            val view = layout.getChildAt(position)

            if (v != view)
                continue

            layout.removeView(view)
            wkt9.onDeleteWord(words[position])
            // The rest are laid out again, so wordCount and the indices match the children.
            this.words = words - words[position]
            break
        }

        return true
    }

    fun select(index: Int) {
        val layout = findViewById<LinearLayout>(R.id.words)

        for (x in 0 until wordCount) {
            val view = layout.getChildAt(x)

            if (x == index) {
                onClick(view)
                smoothScrollTo(view.left, 0)
            }
        }
    }
}
