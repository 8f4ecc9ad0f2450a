/*
 * Drives PreferencesActivity under Robolectric and checks its fragment's preferences. The tests
 * cover the defaults on opening and the speech-to-text switch, which stays on only if both
 * requested permissions are granted. They also check that the overlay switch opens the system
 * overlay screen and, after the activity comes back, shows whether overlays may be drawn. Each
 * test gets its own activity from the fields, and the fragment is found in the container the
 * activity fills.
 */
package net.talteren.wkt9

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.preference.EditTextPreference
import androidx.preference.SwitchPreference
import net.talteren.wkt9.preferences.PreferencesActivity
import net.talteren.wkt9.preferences.PreferencesFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSettings

/**
 * Job 10: the settings activity, as the launcher and the input method settings open it.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * setup() runs the activity through create, start and resume, so the fragment is attached
     * before any lookup.
     */
    private val controller: ActivityController<PreferencesActivity> =
        Robolectric.buildActivity(PreferencesActivity::class.java).setup()
    private val activity = controller.get()
    /**
     * The cast fails the test if the container holds anything but PreferencesFragment.
     */
    private val fragment = activity.supportFragmentManager
        .findFragmentById(R.id.preferences_container) as PreferencesFragment

    /**
     * Preference keys are string resources, so each one is resolved first; the !! fails the test
     * if no switch has that key.
     */
    private fun switch(key: Int) = fragment.findPreference<SwitchPreference>(activity.getString(key))!!

    /**
     * Turns the speech-to-text switch on and answers the permission request with grants.
     */
    private fun answerSpeechToText(vararg grants: Int): SwitchPreference {
        switch(R.string.speech_to_text_key).performClick()
        // Robolectric records the permission request instead of showing a dialog, so the test
        // reads it from there.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // Grants pair with requestedPermissions in order: the first answers RECORD_AUDIO, the
        // second POST_NOTIFICATIONS.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants)
        // The switch is read again after the result, because the result callback is what sets its
        // final state.
        return switch(R.string.speech_to_text_key)
    }

    @Test
    fun opensWithThePreferences() {
        assertNotNull(fragment.findPreference<EditTextPreference>(activity.getString(R.string.whisper_url_key)))
        assertEquals(false, switch(R.string.speech_to_text_key).isChecked)
        assertEquals(false, switch(R.string.overlay_key).isChecked)
    }

    @Test
    fun speechToTextStaysOnOnlyWithBothPermissions() {
        val granted = PackageManager.PERMISSION_GRANTED
        val denied = PackageManager.PERMISSION_DENIED
        // RECORD_AUDIO granted but POST_NOTIFICATIONS denied turns the switch back off; the second
        // call clicks it on again and grants both.
        assertEquals(false, answerSpeechToText(granted, denied).isChecked)
        assertEquals(true, answerSpeechToText(granted, granted).isChecked)
    }

    @Test
    fun overlaySwitchOpensTheSystemScreenAndMirrorsIt() {
        switch(R.string.overlay_key).performClick()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivity.action)
        // Stopping and restarting the activity stands in for the return from the system screen;
        // the overlay state is changed in between so resume must read it again.
        controller.pause().stop()
        ShadowSettings.setCanDrawOverlays(false)
        controller.restart().resume()
        assertEquals(false, switch(R.string.overlay_key).isChecked)
        controller.pause().stop()
        ShadowSettings.setCanDrawOverlays(true)
        controller.restart().resume()
        assertEquals(true, switch(R.string.overlay_key).isChecked)
    }
}
