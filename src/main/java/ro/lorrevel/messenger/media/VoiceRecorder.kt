/*
 * Records microphone audio as AAC into an .m4a file in the app cache and reports a 0–100 level for
 * a live meter. start() configures the recorder and starts it, stop() finalizes and returns the
 * file, and cancel() discards it. The recorder and output file are held between these calls.
 */
package ro.lorrevel.messenger.media

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File
import kotlin.ranges.coerceIn

class VoiceRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null
    /**
     * maxAmplitude 16384 scales to 16384/32767*100 ≈ 50; with no recorder the level is 0.
     */
    fun currentAmplitudeLevel(): Int { val amp = try { recorder?.maxAmplitude ?: 0 } catch (_: Exception) { 0 }; return (amp.toFloat() / 32767f * 100f).toInt().coerceIn(0, 100) }
    /**
     * On a setup failure the recorder is released and the exception rethrown, but outputFile
     * already points at the new file.
     */
    fun start(): File { val file = File(context.cacheDir, "voice_${System.currentTimeMillis()}.m4a").also { outputFile = it }; val r = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()); try { r.apply { setAudioSource(MediaRecorder.AudioSource.MIC); setOutputFormat(MediaRecorder.OutputFormat.MPEG_4); setAudioEncoder(MediaRecorder.AudioEncoder.AAC); setAudioEncodingBitRate(64000); setAudioSamplingRate(44100); setOutputFile(file.absolutePath); prepare(); start() } } catch (e: Exception) { r.release(); throw e }; recorder = r; return file }
    /**
     * If stop throws, null is returned and the file stays on disk.
     */
    fun stop(): File? { return try { recorder?.stop(); recorder?.release(); recorder = null; outputFile } catch (_: Exception) { recorder?.release(); recorder = null; null } }
    /**
     * A failing stop is ignored because the file is deleted anyway.
     */
    fun cancel() { try { recorder?.stop() } catch (_: Exception) {}; recorder?.release(); recorder = null; outputFile?.delete(); outputFile = null }
}
