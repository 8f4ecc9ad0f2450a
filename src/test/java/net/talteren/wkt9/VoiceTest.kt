/*
 * Runs record-and-transcribe against a real speech server process started from a script on a free
 * port. Each test points the whisper_url preference at the server, holds * to record, writes
 * synthetic speech into the recording file and releases * to send it. The field and the view's
 * containers show the outcome, and the server process is destroyed after each test.
 */
package net.talteren.wkt9

import android.view.View
import androidx.preference.PreferenceManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.ServerSocket
import java.net.Socket

/**
 * Job 9: hold * to record, release it to transcribe through the speech-to-text server that the
 * whisper_url setting names (stubs/speech_server.py on a loopback port).
 */
@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    /**
     * Binding port 0 and closing the socket yields a free port number, which the server binds
     * later.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private var server: Process? = null

    @After
    fun stop() {
        server?.destroy()
    }

    private fun startServer() {
        server = ProcessBuilder("python3", "stubs/speech_server.py", "$port").inheritIO().start()
        // Polls until a TCP connection succeeds, so no key is sent before the server listens.
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) Thread.sleep(50)
    }

    private fun visible(keyboard: Keyboard, id: Int) = keyboard.view.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Holds *, speaks "hello world" into the recording that Whisper made, and releases *.
     */
    private fun speak(keyboard: Keyboard) {
        // commit() writes the URL synchronously, so the preference is in place before the key is
        // held.
        PreferenceManager.getDefaultSharedPreferences(keyboard.service).edit()
            .putString(keyboard.service.getString(R.string.whisper_url_key), "http://127.0.0.1:$port/").commit()
        // One repeat makes a long press that starts recording, and the message area shows while it
        // runs.
        val down = keyboard.hold("*", 1)
        assertEquals(true, visible(keyboard, R.id.message_container))
        // single() fails unless exactly one file in the cache starts with "recording.3gp".
        val recording = keyboard.service.cacheDir.listFiles()!!.single { it.name.startsWith("recording.3gp") }
        // waitFor() makes sure the spoken audio is fully written before the release sends the file
        // to be transcribed.
        ProcessBuilder("espeak-ng", "-v", "en-us+m1", "-w", recording.path, "hello world").start().waitFor()
        keyboard.release("*", down)
    }

    @Test
    fun transcriptionIsInsertedWithASpace() {
        startServer()
        val keyboard = Keyboard(Keyboard.fields.getValue("text"))
        speak(keyboard)
        // Right after the release the loading area shows while the transcription is pending.
        assertEquals(true, visible(keyboard, R.id.loading_container))
        // Settles for up to 30 seconds until text arrives; the assertion runs either way.
        val until = System.currentTimeMillis() + 30_000
        while (keyboard.field.text.isEmpty() && System.currentTimeMillis() < until) keyboard.settle()
        keyboard.settle()
        assertEquals("hello world ", keyboard.field.text.toString())
        assertEquals(true, visible(keyboard, R.id.suggestion_container))
    }

    @Test
    fun onlyTheLatestTranscriptionIsInserted() {
        startServer()
        val keyboard = Keyboard(Keyboard.fields.getValue("text"))
        speak(keyboard)
        // A second recording, silent, while the first is still being transcribed.
        keyboard.press("*", 1)
        val until = System.currentTimeMillis() + 30_000
        while (keyboard.field.text.isEmpty() && System.currentTimeMillis() < until) keyboard.settle()
        // Only the silent recording's empty result plus its space arrives; the first result is
        // dropped.
        assertEquals(" ", keyboard.field.text.toString())
    }

    @Test
    fun withoutServerTheFieldStaysAsItWas() {
        // No server is started here, so the request to the port fails.
        val keyboard = Keyboard(Keyboard.fields.getValue("text"))
        keyboard.type("4 3 5 5 6 0")
        speak(keyboard)
        // The sleep gives the failing request time to finish before the last settle.
        Thread.sleep(500)
        keyboard.settle()
        assertEquals("hello ", keyboard.field.text.toString())
        assertEquals(true, visible(keyboard, R.id.suggestion_container))
    }
}
