/*
 * Shows word candidates as rows in the suggestions layout and links them back to the active input
 * handler. load clears the layout and rebuilds every row. It highlights the row at the current
 * index, reports that index through onCandidateSelected, and asks the service to show itself if
 * its input view is hidden. A tap finds the row's position with getIndex and calls load again with
 * that index, so selecting a row redraws the whole list. A long press passes the row's text to
 * onLongClickCandidate.
 */
package net.talteren.wkt9.candidates

import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView

import net.talteren.wkt9.R
import net.talteren.wkt9.WKT9
import net.talteren.wkt9.inputmode.InputManager

class Candidates(
    private val context: WKT9,
    private val inputManager: InputManager,
    ui: View
) {
    private val candidatesView = ui.findViewById(R.id.suggestions) as LinearLayout

    // Empty the candidates view
    fun clear() {
        candidatesView.removeAllViews()
    }

    // Display new candidates
    fun load(candidates: List<String>, current: Int?) {
        clear()

        candidates.forEachIndexed { i, candidate ->
            // Highlight current candidate
            val layout = if (current == null || i != current) {
                R.layout.suggestion
            } else {
                R.layout.current_suggestion
            }

            val row = context.layoutInflater.inflate(layout, null)
            row.findViewById<TextView>(R.id.suggestion_text).text = candidate

            // Bind selection action
            row.setOnClickListener { view ->
                getIndex(view)?.let { index ->
                    load(candidates, index)
                }
            }

            // Bind long press action
            row.setOnLongClickListener {
                inputManager.handler?.onLongClickCandidate(
                    it.findViewById<TextView>(R.id.suggestion_text).text.toString()
                )

                // Returning true marks the long press as consumed, so no click follows it.
                true
            }

            // Notify active input handler of selected candidate
            if (current != null && i == current) {
                inputManager.handler?.onCandidateSelected(i)
            }

            candidatesView.addView(row)
        }

        if (!context.isInputViewShown) {
            context.requestShowSelf(InputMethodManager.SHOW_IMPLICIT)
        }
    }

    // Get the position of the candidate in the view
    private fun getIndex(candidate: View): Int? {
        for (i in 0 until candidatesView.childCount) {
            val c = candidatesView.getChildAt(i)

            if (candidate == c) {
                return i
            }
        }

        return null
    }
}
