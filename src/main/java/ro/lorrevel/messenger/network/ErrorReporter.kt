package ro.lorrevel.messenger.network

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date
import org.json.JSONObject

/**
 * Raportează erorile aplicației către server.
 *
 * Două surse:
 *  1. CRASH: handler global de excepții neprinse.
 *  2. Ieșiri anormale ale PROCESULUI (istoricul ApplicationExitInfo al sistemului,
 *     raportat la repornire): ANR, crash, crash nativ, init_failure, excessive_resource.
 *
 * Totul e best-effort: erorile la raportare sunt înghițite sau doar logate.
 */
object ErrorReporter {
    private const val TAG = "ErrorReporter"
    private val BASE_URL get() = ServerConfig.diagnosticsUrl
    private const val KEY_LAST_EXIT_TS = "last_reported_exit_ts"

    // Motivele de ieșire pe care le raportăm: crash (Java/native), ANR,
    // init_failure, excessive_resource.
    private val REPORTED_EXIT_REASONS = setOf(
        ApplicationExitInfo.REASON_ANR,                // 6
        ApplicationExitInfo.REASON_CRASH,              // 4
        ApplicationExitInfo.REASON_CRASH_NATIVE,       // 5
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE, // 9
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE, // 7
    )

    private var appContext: Context? = null

    /** Înregistrează handlerul de crash + verifică ieșiri anormale anterioare.
     *  Idempotent (sigur de mai multe ori). */
    fun init(context: Context) {
        // Later calls return here, so the handler is installed and past exits are checked once per
        // process.
        if (appContext != null) return
        appContext = context.applicationContext
        // Captured before replacing, so the crash still reaches the earlier handler after
        // reporting.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            // Raportează pe un thread separat şi AŞTEAPTĂ (cu timeout) să se trimită,
            // apoi predă handlerului anterior.
            try {
                val t = Thread { runCatching { sendReport("crash", throwable) } }
                t.start()
                // Waits at most 6000 ms for the send, whose connect and read timeouts are 5000 ms
                // each. The previous handler then runs whether or not the send finished.
                t.join(6000)
            } catch (ignored: Throwable) {}
            previous?.uncaughtException(thread, throwable)
        }
        // Verifică ieșirile anormale ale procesului de la ultima raportare.
        reportPreviousAbnormalExits(context.applicationContext)
    }

    /** Citește istoricul ApplicationExitInfo al sistemului (API 30+), raportează
     *  ieșirile anormale apărute după ultima ieșire RAPORTATĂ (persistat) și
     *  avansează cursorul după fiecare. Fără cursor persistat se iau ultimele 7 zile. */
    private fun reportPreviousAbnormalExits(ctx: Context) {
        // getHistoricalProcessExitReasons exists only from API 30 (R), so older devices report no
        // past exits.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        Thread {  // ActivityManager.getHistoricalProcessExitReasons → off-main
            try {
                val prefs = ctx.getSharedPreferences("fir_error_reporter", Context.MODE_PRIVATE)
                val lastReported = prefs.getLong(KEY_LAST_EXIT_TS, 0L)
                // A stored 0 counts as no cursor; the look-back is then 7 × 24 × 3600 × 1000 =
                // 604800000 ms.
                val since = if (lastReported > 0L) lastReported else System.currentTimeMillis() - 604800000L
                val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                // Null means this app's own package and 0 means any pid. At most 20 records are
                // returned, so older qualifying exits are never seen.
                val exits = am.getHistoricalProcessExitReasons(null, 0, 20)
                    .filter { it.timestamp > since && it.reason in REPORTED_EXIT_REASONS }
                    .sortedBy { it.timestamp }  // cronologic, ca să rămână cursorul corect
                for (e in exits) {
                    // Only ANR traces are read as text; other reasons send the AbnormalExit stack
                    // trace instead.
                    val trace = if (e.reason == ApplicationExitInfo.REASON_ANR) {
                        try {
                            e.traceInputStream?.bufferedReader()?.use { reader ->
                                val sb = StringBuilder()
                                var line = reader.readLine()
                                // The check runs before appending, so the buffer can overshoot
                                // 7500 by one line; sendReport later cuts it to 8000.
                                while (line != null && sb.length < 7500) {
                                    sb.append(line).append('\n')
                                    line = reader.readLine()
                                }
                                sb.toString()
                            }
                        } catch (ignored: Exception) {
                            null
                        }
                    } else null
                    val ctxTag = "exit_" + exitReasonName(e.reason)
                    val msg = (e.description ?: "") +
                        " | process=" + e.processName +
                        " importance=" + e.importance +
                        " at=" + Date(e.timestamp)
                    sendReport(ctxTag, AbnormalExit(msg), stackTraceOverride = trace)
                    // Saved after each successful send. If a send throws, the outer catch ends the
                    // loop, so the remaining exits are retried on the next start.
                    prefs.edit().putLong(KEY_LAST_EXIT_TS, e.timestamp).apply()
                }
            } catch (t: Throwable) {
                Log.w(TAG, "Citirea istoricului de ieșiri a eșuat (ignorat)", t)
            }
        }.start()
    }

    /**
     * The else branch is reached only by reasons outside REPORTED_EXIT_REASONS.
     */
    private fun exitReasonName(reason: Int): String = when (reason) {
        ApplicationExitInfo.REASON_ANR -> "anr"
        ApplicationExitInfo.REASON_CRASH -> "crash"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "crash_native"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "excessive_resource"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "init_failure"
        else -> "reason_$reason"
    }

    // ── Sanitizare text (pur, fără API-uri Android → testabil) ─────────────
    /* Înainte de trimitere se înlocuiesc UUID-urile, timestamp-urile ISO și
     * token-urile lungi (32+ caractere) cu marcaje generice. */
    private val UUID_RE =
        Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}(\\.\\d+)?")
    private val ISO_TIME_RE =
        Regex("\\d{4}-\\d{2}-\\d{2}[T ]\\d{2}:\\d{2}(:\\d{2}(\\.\\d+)?)?Z?")
    private val LONG_TOKEN_RE = Regex("[A-Za-z0-9+/_=-]{32,}")
    /**
     * Order matters. A 36-character UUID also matches LONG_TOKEN_RE, so replacing it first keeps
     * it as <id> rather than <data>. The markers contain no token characters and are never
     * rematched.
     */
    internal fun scrub(text: String): String {
        return text
            .replace(UUID_RE, "<id>")
            .replace(ISO_TIME_RE, "<time>")
            .replace(LONG_TOKEN_RE, "<data>")
    }

    /** Carcasă pentru o ieșire anormală raportată din istoric (nu e un crash Java). */
    private class AbnormalExit(message: String) : Exception(message)

    /** Raportează async o eroare; eșecul raportării e doar logat. */
    fun report(contextTag: String, throwable: Throwable) {
        /**
         * Each call starts its own thread, so reports have no ordering between them.
         */
        Thread {
            try { sendReport(contextTag, throwable) }
            catch (t: Throwable) { Log.w(TAG, "Raportarea unei erori a eșuat (ignorat)", t) }
        }.start()
    }

    private fun sendReport(
        contextTag: String,
        throwable: Throwable,
        stackTraceOverride: String? = null,
    ) {
        // Nothing is sent until init has set appContext.
        if (appContext == null) return
        val conn = (URL("$BASE_URL/diagnostics/error").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 5000
            readTimeout = 5000
            setRequestProperty("Content-Type", "application/json")
        }
        try {
            val body = JSONObject().apply {
                put("appVersionName", "2.38")
                put("appVersionCode", 139)
                put("deviceModel", "${Build.MANUFACTURER} ${Build.MODEL}")
                put("osVersion", "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
                put("contextTag", scrub(contextTag))
                put("errorType", throwable.javaClass.name)
                put("message", scrub(throwable.message ?: ""))
                // Trace-ul dat explicit (ex. ANR) sau stack trace-ul excepției, trunchiat și sanitizat.
                val trace = (stackTraceOverride ?: Log.getStackTraceString(throwable)).take(8000)
                put("stackTrace", scrub(trace))
            }
            // toByteArray() defaults to UTF-8.
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = conn.responseCode  // flush/citire răspuns
            if (code !in 200..299) throw IOException("HTTP $code")
        } finally {
            conn.disconnect()
        }
    }
}
