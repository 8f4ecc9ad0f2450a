/*
 * Records microphone audio into a temporary 3GP file and later sends it to a speech-to-text
 * server, inserting the returned text at the cursor. record starts a new capture, and transcribe
 * stops it and uploads the file on an IO coroutine, so transcribe does nothing until record has
 * run. The recorder, the current file and the pending job are shared between these calls. Each
 * phase shows one of three panels: a message while recording, loading while uploading, and
 * suggestions afterwards.
 */
package net.talteren.wkt9.voice

import android.media.MediaRecorder
import android.util.Log
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import androidx.preference.PreferenceManager
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import net.talteren.wkt9.R
import net.talteren.wkt9.WKT9
import net.talteren.wkt9.inputmode.InputManager
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

class Whisper(private val context: WKT9, private val inputManager: InputManager, private val ui: View) {

    /**
     * Non-null only while a started recording is running; stopRecording clears it.
     */
    private var recorder: MediaRecorder? = null
    /**
     * Stays set after a transcription, so calling transcribe again without recording uploads the
     * same file.
     */
    private var recording: File? = null
    /**
     * Holds only the latest transcription, which the next call cancels.
     */
    private var ioJob: Job? = null
    private val tag = "WKT9"
    private val ioScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val mainScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * The connect, write and read limits add up to 2 + 5 + 25 = 32 seconds, which matches the
     * whole-call limit.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(2, TimeUnit.SECONDS) // connect timeout
        .writeTimeout(5, TimeUnit.SECONDS) // write timeout
        .readTimeout(25, TimeUnit.SECONDS) // read timeout
        .callTimeout(32, TimeUnit.SECONDS) // total timeout
        .build()

    /**
     * Stopping first finalizes the file before it is read. With no recording, the method returns
     * before any panel changes.
     */
    fun transcribe() {
        stopRecording()
        val file = recording ?: return
        showTranscribing()
        ioJob?.cancel()
        ioJob = ioScope.launch {
            try {
                val transcription = upload(file)
                // The blocking call ignores cancellation, so a transcription replaced by a later
                // one stops here.
                ensureActive()
                // View changes are posted to the main thread because this block runs on an IO
                // thread.
                mainScope.launch { showCandidates() }
                // The trailing space separates the text from the next word. If the handler is
                // null, the text is dropped.
                inputManager.handler?.onInsertText("$transcription ")
            } catch (e: IOException) {
                Log.d(tag, "A failure occurred in the communication with the speech-to-text server", e)
                // On failure the suggestions come back without inserting anything.
                mainScope.launch { showCandidates() }
            }
        }
    }

    fun record() {
        // Any running capture is finished before a new file replaces it.
        if (recorder != null) {
            stopRecording()
        }
        showMessage()
        // Only the latest recording is kept.
        recording?.delete()
        // With a null suffix, the name gets the ".tmp" ending after the given prefix and a random
        // part.
        val file = File.createTempFile("recording.3gp", null, context.cacheDir)
        recording = file
        // MediaRecorder requires the source, the format, the encoder and then the output file to
        // be set in this order before prepare.
        recorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
            setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
            setOutputFile(file)
            try {
                prepare()
                start()
            } catch (e: Exception) {
                Log.d(tag, "Failed to start recording", e)
                // The failed recorder is not kept, so no later stop runs on it.
                release()
                return
            }
        }
    }

    /**
     * Each of the three show methods makes exactly one container visible.
     */
    private fun showTranscribing() {
        val suggestions = ui.findViewById<HorizontalScrollView>(R.id.suggestion_container)
        val loading = ui.findViewById<LinearLayout>(R.id.loading_container)
        val message = ui.findViewById<LinearLayout>(R.id.message_container)
        suggestions.visibility = View.GONE
        loading.visibility = View.VISIBLE
        message.visibility = View.GONE
    }

    private fun showMessage() {
        val suggestions = ui.findViewById<HorizontalScrollView>(R.id.suggestion_container)
        val loading = ui.findViewById<LinearLayout>(R.id.loading_container)
        val message = ui.findViewById<LinearLayout>(R.id.message_container)
        suggestions.visibility = View.GONE
        loading.visibility = View.GONE
        message.visibility = View.VISIBLE
    }

    internal fun showCandidates() {
        val suggestions = ui.findViewById<HorizontalScrollView>(R.id.suggestion_container)
        val loading = ui.findViewById<LinearLayout>(R.id.loading_container)
        val message = ui.findViewById<LinearLayout>(R.id.message_container)
        suggestions.visibility = View.VISIBLE
        loading.visibility = View.GONE
        message.visibility = View.GONE
    }

    private fun stopRecording() {
        recorder?.apply {
            // stop throws when no audio has been captured yet; the recorder is released anyway.
            try {
                stop()
            } catch (e: RuntimeException) {
                Log.d(tag, "Stopped before any audio was recorded", e)
            }
            // reset followed by release frees the native recorder.
            reset()
            release()
        } ?: return
        recorder = null
    }

    /**
     * Blocks until the server responds or a timeout elapses, so it must run off the main thread.
     */
    private fun upload(file: File): String {
        val media = "audio/3gpp".toMediaType()
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("language", "en")
            .addFormDataPart("model_size", "tiny.en")
            .addFormDataPart("files", "recording.3gp", file.asRequestBody(media))
            .build()
        // The server address comes from preferences under a key taken from a string resource, with
        // a fallback when no address is stored.
        val request = Request.Builder()
            .url(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.whisper_url_key), "https://speech.example")!!)
            .post(body)
            .build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Unexpected code $response")
            return response.body!!.string().trim()
        }
    }
}
