/*
 * Keeps one stats bundle per range key as a JSON file in the app cache folder, while
 * SharedStatsCache turns bundles into text and back. The save method writes a temp file and
 * renames it onto the target. The load and clearAll methods read or empty that folder, and each of
 * the three swallows any exception.
 */
package de.be10.carbcam.data.repository

import android.content.Context
import de.be10.carbcam.shared.util.CachedStatsBundle
import de.be10.carbcam.shared.util.SharedStatsCache
import java.io.File

/**
 * Persistiert Berechnungs-Ergebnisse in das App-Cache-Verzeichnis. Das
 * Schreiben/Lesen ist dem [SharedStatsCache] überlassen; hier nur das konkrete
 * File-I/O + Pfad-Handling.
 */
class StatsCacheRepository(private val appContext: Context) {

    /**
     * Built on first use, which is also when the folder is created.
     */
    private val dir: File by lazy {
        File(appContext.cacheDir, "stats_cache").also { it.mkdirs() }
    }

    private fun fileFor(rangeKey: String) = File(dir, "$rangeKey.json")

    fun load(rangeKey: String): CachedStatsBundle? = runCatching {
        val f = fileFor(rangeKey)
        // A missing file gives null, just as a read or decode failure does.
        if (!f.exists()) return@runCatching null
        SharedStatsCache.decode(f.readText())
    }.getOrNull()

    fun save(bundle: CachedStatsBundle) {
        runCatching {
            val target = fileFor(bundle.rangeKey)
            // Writing to a sibling .tmp first keeps a half-written file from being read as the
            // target.
            val tmp = File(dir, "${bundle.rangeKey}.json.tmp")
            tmp.writeText(SharedStatsCache.encode(bundle))
            tmp.renameTo(target)
        }
    }

    fun clearAll() {
        runCatching { dir.listFiles()?.forEach { it.delete() } }
    }
}
