package net.talteren.wkt9.preferences

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import net.talteren.wkt9.R

/**
 * Preference screen that asks for runtime permissions when switches needing them are turned on,
 * and turns a switch back off if any request is refused.
 */
class PreferencesFragment : PreferenceFragmentCompat(),
    SharedPreferences.OnSharedPreferenceChangeListener {

    // Log.
    private val tag = "WKT9"

    // Key of last preference to change.
    private var key: CharSequence? = null

    // For managing permissions.
    private val requestPermissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        if (grants.containsValue(false)) {
            // If any permission was not granted, toggle off corresponding switch.
            findPreference<SwitchPreference>(key!!)?.isChecked = false
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Load the preferences from an XML resource.
        Log.d(tag, "Loading preferences")
        setPreferencesFromResource(R.xml.preferences, rootKey)
    }

    /**
     * The listener is only registered between onResume and onPause, so changes are handled only
     * while the screen is in front. Re-reading the overlay permission here catches a grant or
     * revoke made in system settings while away.
     */
    override fun onResume() {
        super.onResume()
        // Listen for changes.
        preferenceScreen.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)

        // Ensure overlay switch is correctly set.
        findPreference<SwitchPreference>(getString(R.string.overlay_key))?.isChecked =
            Settings.canDrawOverlays(context)
    }

    override fun onStart() {
        super.onStart()

        // Ensure overlay switch is correctly set.
        findPreference<SwitchPreference>(getString(R.string.overlay_key))?.isChecked =
            Settings.canDrawOverlays(context)
    }

    override fun onPause() {
        super.onPause()
        // Stop listening for changes to avoid memory leaks.
        preferenceScreen.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Kept so the permission callback, which runs later, knows which switch to turn back off.
        this.key = key
        when (key) {
            getString(R.string.speech_to_text_key) -> {
                // Only switching on triggers a request. POST_NOTIFICATIONS exists from API 33
                // (Tiramisu), so older versions ask for RECORD_AUDIO alone.
                if (findPreference<SwitchPreference>(key)?.isChecked == true) {
                    // If turning on, ensure permissions are granted.
                    requestPermissionLauncher.launch(
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arrayOf(
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.POST_NOTIFICATIONS
                        ) else arrayOf(Manifest.permission.RECORD_AUDIO)
                    )
                }
            }
            // Overlay permission has no runtime dialog. Settings opens on either toggle, and the
            // switch is reset from Settings.canDrawOverlays when the screen returns.
            getString(R.string.overlay_key) -> {
                // Open the overlay permission settings screen
                startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION))
            }
        }
    }
}
