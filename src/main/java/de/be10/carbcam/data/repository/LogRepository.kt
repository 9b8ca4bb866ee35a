/*
 * Keeps a newest-first, size-capped list of log entries in a StateFlow. Each entry is also
 * mirrored to logcat and, when a Context is given, to a text file under the app's files directory.
 * log() builds the entry, prepends it to the list, queues a disk append and writes to logcat,
 * while info/warn/error/perf and track all feed into log(). All file work (opening, appending,
 * rotating, clearing) runs on one single-thread executor, so diskWriter and diskBytes are only
 * touched from that thread. Once the counted size passes the cap, the file is renamed to the .1
 * name and a fresh file is started.
 */
package de.be10.carbcam.data.repository

import android.content.Context
import android.util.Log
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.Writer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * In-memory + disk-backed log store. Emits to a StateFlow so observers can
 * follow updates live.
 *
 * Disk: appends every line to /files/carbcam-log.txt (rotates at 2 MB by
 * renaming the previous file with a .1 suffix). The disk log survives app
 * restarts — the in-memory list only covers the current session.
 */
class LogRepository(
    private val maxEntries: Int = 500,
    appContext: Context? = null,
) {
    data class LogLine(
        val ts: Long,
        val level: String,
        val msg: String,
        val data: String? = null,
    )

    /**
     * Index 0 holds the newest entry, because log() prepends.
     */
    private val _lines = MutableStateFlow<List<LogLine>>(emptyList())
    val lines: StateFlow<List<LogLine>> = _lines.asStateFlow()

    /**
     * Both files are null without a Context, which also leaves diskExec null and turns every disk
     * step into a no-op.
     */
    private val logFile: File? = appContext?.let { File(it.filesDir, "carbcam-log.txt") }
    private val logFileOld: File? = appContext?.let { File(it.filesDir, "carbcam-log.1.txt") }
    // Single-thread daemon executor so disk writes stay off the caller's thread.
    private val diskExec: ExecutorService? = if (logFile != null)
        Executors.newSingleThreadExecutor { r -> Thread(r, "carbcam-disklog").apply { isDaemon = true } }
    else null
    private var diskWriter: Writer? = null
    /**
     * Grows by line.length (UTF-16 chars) per write and is seeded from the file length when the
     * writer opens.
     */
    private var diskBytes: Long = 0L
    private val diskCapBytes = 2_000_000L   // ~2 MB rolling window

    init {
        if (logFile != null) {
            // This task is queued first on the single thread, so the writer is open before any
            // append queued after it runs.
            diskExec?.execute { openDiskWriter() }
        }
    }

    private fun openDiskWriter() {
        runCatching {
            // In init a failure here leaves diskWriter null, and appends then skip silently.
            diskWriter = BufferedWriter(FileWriter(logFile, /* append = */ true))
            diskBytes = logFile?.length() ?: 0L
        }
    }

    private fun appendDisk(entry: LogLine) {
        val exec = diskExec ?: return
        exec.execute {
            runCatching {
                // return@execute ends only this queued task when no writer is open.
                val w = diskWriter ?: return@execute
                val sb = StringBuilder()
                sb.append(DISK_FMT.get()!!.format(Date(entry.ts)))
                    .append('\t').append(entry.level.uppercase())
                    .append('\t').append(entry.msg)
                if (!entry.data.isNullOrEmpty()) sb.append('\t').append(entry.data)
                sb.append('\n')
                val line = sb.toString()
                w.write(line)
                // Flushed per line so the file reflects every entry written so far.
                w.flush()
                diskBytes += line.length
                // Example: with 1,999,950 counted, a 60-char line brings the count to 2,000,010,
                // which is over the cap, so rotation runs after this line is already written.
                if (diskBytes > diskCapBytes) rotateDisk()
            }
        }
    }

    private fun rotateDisk() {
        runCatching {
            diskWriter?.close()
            // Only one older generation is kept: any previous .1 file is discarded before the
            // current file takes its name.
            if (logFileOld != null && logFileOld.exists()) logFileOld.delete()
            logFile?.renameTo(logFileOld!!)
            openDiskWriter()
            // Set after openDiskWriter, replacing the length it just read.
            diskBytes = 0L
        }
    }

    /** Returns the rotated .1 file followed by the current file; empty on error. */
    fun readDiskLog(): String = runCatching {
        val curr = logFile?.takeIf { it.exists() }?.readText() ?: ""
        val old = logFileOld?.takeIf { it.exists() }?.readText() ?: ""
        // The old file comes first so the combined text reads oldest to newest.
        old + curr
    }.getOrDefault("")

    // Per-thread formatters, since SimpleDateFormat is not thread-safe.
    companion object {
        // The UTC ISO formatter serves only isoFormat; disk lines use DISK_FMT instead.
        private val ISO_FMT = ThreadLocal.withInitial {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
        }

        fun isoFormat(ms: Long): String = ISO_FMT.get()!!.format(Date(ms))

        // Local-tz, German-locale timestamp for the on-disk log.
        private val DISK_FMT = ThreadLocal.withInitial {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN)
        }
    }

    fun log(level: String, msg: String, data: Any? = null) {
        val entry = LogLine(System.currentTimeMillis(), level, msg, data?.toString())
        // With maxEntries 500 and 500 stored, prepending makes 501 and take() drops the oldest.
        _lines.update { list -> (listOf(entry) + list).take(maxEntries) }
        appendDisk(entry)
        // Mirror to Android logcat so adb logcat -s CarbCam works for plumbing
        val tag = "CarbCam"
        val payload = if (data != null) "$msg · $data" else msg
        // Any level other than perf, error or warn, including "info", goes to Log.i.
        when (level) {
            "perf" -> Log.d(tag, "[PERF] $payload")
            "error" -> Log.e(tag, payload)
            "warn" -> Log.w(tag, payload)
            else -> Log.i(tag, payload)
        }
    }

    fun info(msg: String, data: Any? = null) = log("info", msg, data)
    fun warn(msg: String, data: Any? = null) = log("warn", msg, data)
    fun error(msg: String, data: Any? = null) = log("error", msg, data)
    /**
     * The duration is stored as data, e.g. 42 becomes "42ms".
     */
    fun perf(msg: String, durationMs: Long) = log("perf", msg, "${durationMs}ms")

    fun snapshot(count: Int = 250): List<LogLine> = _lines.value.take(count)

    /**
     * Logs a perf line on both success and failure, then rethrows the original throwable
     * unchanged.
     */
    suspend inline fun <T> track(label: String, block: () -> T): T {
        val t0 = System.currentTimeMillis()
        return try {
            val r = block()
            perf(label, System.currentTimeMillis() - t0)
            r
        } catch (e: Throwable) {
            perf("$label (FAILED)", System.currentTimeMillis() - t0)
            throw e
        }
    }

    fun clear() {
        _lines.update { emptyList() }
        // The in-memory list clears at once, while the file reset is queued behind any pending
        // appends.
        diskExec?.execute {
            runCatching {
                diskWriter?.close()
                logFile?.delete()
                logFileOld?.delete()
                openDiskWriter()
                diskBytes = 0L
            }
        }
    }
}
