/*
 * Shows the settings screen by loading a container layout and putting PreferencesFragment into it.
 */
package net.talteren.wkt9.preferences

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import net.talteren.wkt9.R

/**
 * The input method's settings activity and the launcher entry: hosts PreferencesFragment.
 */
class PreferencesActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.preferences_container)

        // Only on a fresh start: after recreation the fragment manager has already restored the
        // fragment into the container.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.preferences_container, PreferencesFragment())
                .commit()
        }
    }
}
