/*
 * Plays one voice message at a time through a single shared MediaPlayer and exposes Compose state
 * so the UI can show which message is active, whether it is paused, its position and its duration.
 * togglePlay either pauses or resumes the active message, or replaces it with a new one. While
 * playing, a main-thread coroutine polls the position. stop() releases the player and resets every
 * state field; it runs on failure and once the poll finds playback has ended.
 */
package ro.lorrevel.messenger.media

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object VoicePlaybackController {
    var currentlyPlayingMessageId: String? by mutableStateOf(null)
        private set
    var isPaused: Boolean by mutableStateOf(false)
        private set
    var currentPositionMs: Int by mutableStateOf(0)
        internal set
    var currentDurationMs: Int by mutableStateOf(0)
        private set
    private var mediaPlayer: MediaPlayer? = null
    private var progressJob: Job? = null
    private val scope = CoroutineScope(Dispatchers.Main)
    fun togglePlay(context: Context, messageId: String, uri: Uri, onCompletion: () -> Unit = {}) {
        // Tapping the active message again only flips pause and resume, so playback keeps its
        // position.
        if (currentlyPlayingMessageId == messageId) { if (isPaused) resume() else pause(); return }
        // Releases any previous player first, so at most one player exists.
        stop()
        try {
            val player = MediaPlayer().also { mediaPlayer = it }.apply {
                // prepare() is synchronous and blocks the caller until the source is ready.
                setDataSource(context, uri); prepare(); start()
                // Here this is the MediaPlayer, so the player stops; the progress loop then sees
                // it not playing and calls the controller's stop().
                setOnCompletionListener { this.stop(); onCompletion() }
            }
            currentlyPlayingMessageId = messageId
            // Duration falls back to 0 if the player cannot report it.
            isPaused = false; currentPositionMs = 0; currentDurationMs = try { player.duration } catch (_: Exception) { 0 }
            startProgressLoop()
        } catch (_: Exception) { stop() }
    }
    // Polls the playback position every 100 ms; releases the player once playback has ended.
    private fun startProgressLoop() {
        progressJob?.cancel()
        progressJob = scope.launch { while (true) { delay(100); val player = mediaPlayer ?: break; if (!player.isPlaying) { stop(); break }; currentPositionMs = try { player.currentPosition } catch (_: Exception) { break } } }
    }
    /**
     * The loop must be cancelled, or it would treat the paused player as finished and call stop().
     */
    private fun pause() { try { mediaPlayer?.pause() } catch (_: Exception) {}; isPaused = true; progressJob?.cancel() }
    /**
     * If start throws, the message stays paused and polling stays off.
     */
    private fun resume() { try { mediaPlayer?.start() } catch (_: Exception) { return }; isPaused = false; startProgressLoop() }
    /**
     * With no player, only currentPositionMs changes.
     */
    fun seekTo(ms: Int) { try { mediaPlayer?.seekTo(ms); currentPositionMs = ms } catch (_: Exception) {} }
    fun stop() { progressJob?.cancel(); try { mediaPlayer?.release() } catch (_: Exception) {}; mediaPlayer = null; currentlyPlayingMessageId = null; isPaused = false; currentPositionMs = 0; currentDurationMs = 0 }
}
