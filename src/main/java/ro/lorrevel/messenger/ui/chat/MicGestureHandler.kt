package ro.lorrevel.messenger.ui.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.positionChange
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ro.lorrevel.messenger.media.VoiceRecorder

/**
 * Hold-to-record gesture. Press and hold the mic to start recording;
 * drag the finger to the left past [cancelThresholdPx] to mark the take for cancel.
 * Releasing while still in the cancel zone drops the recording; releasing elsewhere
 * sends the file. Without the record permission, the system prompt is launched on
 * first touch and the gesture ends – the user holds again to record afterwards.
 */
internal class MicGestureHandler(
    private val context: Context,
    private val recordAudioPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val cancelThresholdPx: Float,
    private val voiceRecorder: VoiceRecorder,
    private val coroutineScope: CoroutineScope,
    private val isRecordingVoice: MutableState<Boolean>,
    private val isCancelingVoiceRecording: MutableState<Boolean>,
    private val recordingElapsedMs: MutableState<Long>,
    private val recordingWaveform: MutableState<List<Int>>,
    private val recordingTickerJob: MutableState<Job?>,
    private val onSendFile: (Uri, String, String, Long, List<Int>) -> Unit,
) {
    suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // Reacts even if another handler already consumed the press.
            val down = awaitFirstDown(requireUnconsumed = false)
            val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
            if (!granted) {
                // Ask the OS for the permission; this gesture does not record.
                recordAudioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                return@awaitEachGesture
            }
            var canceling = false
            val started = startVoiceRecording(
                recorder = voiceRecorder,
                scope = coroutineScope,
                context = context,
                isRecording = isRecordingVoice,
                isCanceling = isCancelingVoiceRecording,
                elapsedMs = recordingElapsedMs,
                waveform = recordingWaveform,
                tickerJob = recordingTickerJob,
            )
            // If recording did not start, there is nothing to finish, so the gesture ends here.
            if (!started) return@awaitEachGesture
            var dragDx = 0f
            try { // Always finish the recording, however the gesture ends.
                while (true) {
                    val event = awaitPointerEvent()
                    // Ends the gesture when the pressing pointer disappears from the event, not
                    // only on lift.
                    val change = event.changes.firstOrNull { it.id == down.id } ?: break
                    if (change.changedToUpIgnoreConsumed()) break
                    val delta = change.positionChange()
                    dragDx += delta.x
                    // dragDx is the total offset since the press, so dragging back right clears
                    // cancel. With a 100 px threshold, -120 cancels and -80 does not.
                    canceling = dragDx < -cancelThresholdPx
                    isCancelingVoiceRecording.value = canceling
                    // Consuming keeps parent scroll or drag handlers from taking the movement.
                    change.consume()
                }
            } finally {
                // The finally block also runs when the pointer coroutine is cancelled, so the
                // recorder is always stopped. Cancel is read from the shared state last written in
                // the loop.
                finishVoiceRecording(
                    recorder = voiceRecorder,
                    onSendFile = onSendFile,
                    tickerJob = recordingTickerJob,
                    isRecording = isRecordingVoice,
                    elapsedMs = recordingElapsedMs,
                    waveform = recordingWaveform,
                    wasCanceled = isCancelingVoiceRecording.value,
                )
            }
        }
    }
}

/** Starts the recorder and a 100 ms ticker for the elapsed time and waveform; false when it fails. */
internal fun startVoiceRecording(
    recorder: VoiceRecorder,
    scope: CoroutineScope,
    context: Context,
    isRecording: MutableState<Boolean>,
    isCanceling: MutableState<Boolean>,
    elapsedMs: MutableState<Long>,
    waveform: MutableState<List<Int>>,
    tickerJob: MutableState<Job?>,
): Boolean = try {
    recorder.start()
    isRecording.value = true
    isCanceling.value = false
    elapsedMs.value = 0L
    waveform.value = emptyList()
    tickerJob.value = scope.launch {
        val startedAt = System.currentTimeMillis()
        while (true) {
            delay(100L)
            elapsedMs.value = System.currentTimeMillis() - startedAt
            waveform.value = waveform.value + recorder.currentAmplitudeLevel()
        }
    }
    true
} catch (e: Exception) {
    ro.lorrevel.messenger.network.ErrorReporter.report("voice_recording_start_failed", e)
    android.widget.Toast.makeText(context, context.getString(ro.lorrevel.messenger.R.string.recording_failed), android.widget.Toast.LENGTH_SHORT).show()
    false
}

/** Stops the recorder; sends the note unless canceled or shorter than half a second. */
internal fun finishVoiceRecording(
    recorder: VoiceRecorder,
    onSendFile: (Uri, String, String, Long, List<Int>) -> Unit,
    tickerJob: MutableState<Job?>,
    isRecording: MutableState<Boolean>,
    elapsedMs: MutableState<Long>,
    waveform: MutableState<List<Int>>,
    wasCanceled: Boolean,
) {
    tickerJob.value?.cancel()
    isRecording.value = false
    if (wasCanceled) { recorder.cancel(); return }
    val file = recorder.stop()
    if (file != null && elapsedMs.value >= 500L) {
        onSendFile(Uri.fromFile(file), "audio/mp4", file.name, elapsedMs.value, waveform.value)
        return
    }
    file?.delete()
}
