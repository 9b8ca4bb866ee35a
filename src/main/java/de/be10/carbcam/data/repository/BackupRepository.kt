/*
 * Backs up meals, photos and settings to a zip stream and restores them from one. Export turns
 * each photo's base64 data URL into raw JPEG bytes and writes manifest.json, then archive.json,
 * then one photos/ entry per photo; each archive record's filename points to its zip entry. Import
 * loads every entry into memory and checks the manifest and schema before anything is written. It
 * then rebuilds the entities and writes them in a single Room transaction, wiping existing data
 * first in replace mode. Settings are applied only after that transaction commits.
 */
package de.be10.carbcam.data.repository

import android.util.Base64
import androidx.room.withTransaction
import de.be10.carbcam.data.db.CarbCamDatabase
import de.be10.carbcam.data.db.MealDao
import de.be10.carbcam.data.db.MealEntity
import de.be10.carbcam.data.db.PhotoDao
import de.be10.carbcam.data.db.PhotoEntity
import de.be10.carbcam.data.prefs.SettingsStore
import de.be10.carbcam.shared.util.SharedBackup
import de.be10.carbcam.shared.util.SharedLocalMealId
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Local backup export/import as a zip of manifest.json, archive.json and photos/.
 * Import either replaces or merges and reports the restored counts.
 */
class BackupRepository(
    private val db: CarbCamDatabase,
    private val mealDao: MealDao,
    private val photoDao: PhotoDao,
    private val settingsStore: SettingsStore,
) {
    suspend fun export(out: OutputStream, appVersion: String): SharedBackup.BackupManifest = withContext(Dispatchers.IO) {
        val meals = mealDao.allForBackup().map {
            SharedBackup.BackupMeal(it.nsId, it.createdAtMs, it.rawNotes, it.enteredBy, it.nsUrl)
        }
        val photoEntities = photoDao.allForBackup()
        val backupPhotos = ArrayList<SharedBackup.BackupPhoto>(photoEntities.size)
        val photoBytes = LinkedHashMap<String, ByteArray>()
        for (p in photoEntities) {
            // A photo whose data URL has no base64 payload or fails to decode is skipped, so it
            // gets neither an archive record nor a zip entry.
            val bytes = decodeDataUrl(p.dataUrl) ?: continue
            // Photos without an entryId are named by timestamp, e.g. tsKey 500 and slot 1 give
            // "ts500_1.jpg".
            val base = p.entryId ?: "ts${p.tsKey}"
            var fn = "${base}_${p.slot}.jpg"
            // A repeated name gets the row id added, e.g. a second "abc_1.jpg" from row 7 becomes
            // "abc_1_7.jpg", so no zip entry is overwritten.
            if (photoBytes.containsKey(fn)) fn = "${base}_${p.slot}_${p.id}.jpg"
            photoBytes[fn] = bytes
            backupPhotos.add(SharedBackup.BackupPhoto(p.entryId, p.tsKey, p.slot, fn))
        }
        val settings = settingsStore.exportAllSettings()
        val archive = SharedBackup.BackupArchive(meals, backupPhotos, settings)
        val manifest = SharedBackup.manifestFor(archive, appVersion, "android", System.currentTimeMillis())

        // use closes the ZipOutputStream, which also closes the caller's stream.
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("manifest.json"))
            zip.write(SharedBackup.encodeManifest(manifest).encodeToByteArray())
            zip.closeEntry()
            zip.putNextEntry(ZipEntry("archive.json"))
            zip.write(SharedBackup.encodeArchive(archive).encodeToByteArray())
            zip.closeEntry()
            for ((name, bytes) in photoBytes) {
                zip.putNextEntry(ZipEntry("photos/$name"))
                zip.write(bytes)
                zip.closeEntry()
            }
        }
        manifest
    }

    /**
     * On failure ok is false, the counts stay zero and error holds a short code such as
     * "no_manifest".
     */
    data class RestoreResult(
        val ok: Boolean,
        val meals: Int = 0,
        val photos: Int = 0,
        val settings: Int = 0,
        val error: String? = null,
    )

    suspend fun `import`(
        input: InputStream,
        replace: Boolean,
        includeSensitiveSettings: Boolean,
        fallbackNsUrl: String?,
    ): RestoreResult = withContext(Dispatchers.IO) {
        var manifestJson: String? = null
        var archiveJson: String? = null
        val photoBytes = HashMap<String, ByteArray>()
        try {
            ZipInputStream(input).use { zip ->
                var entry = zip.nextEntry
                while (entry != null) {
                    val name = entry.name
                    // Each entry is read fully into memory. Entries with any other name are read
                    // and then dropped.
                    val bytes = zip.readBytes()
                    when {
                        name == "manifest.json" -> manifestJson = bytes.decodeToString()
                        name == "archive.json" -> archiveJson = bytes.decodeToString()
                        // The key drops the prefix so it matches BackupPhoto.filename as export
                        // wrote it.
                        name.startsWith("photos/") -> photoBytes[name.removePrefix("photos/")] = bytes
                    }
                    zip.closeEntry()
                    entry = zip.nextEntry
                }
            }
        } catch (e: Exception) {
            // Read errors return before any database change.
            return@withContext RestoreResult(false, error = "read_failed: ${e.message}")
        }

        val mJson = manifestJson ?: return@withContext RestoreResult(false, error = "no_manifest")
        val aJson = archiveJson ?: return@withContext RestoreResult(false, error = "no_archive")
        val manifest = try {
            SharedBackup.decodeManifest(mJson)
        } catch (e: Exception) {
            return@withContext RestoreResult(false, error = "bad_manifest")
        }
        /**
         * The schema check runs before the archive is decoded, so a newer archive is never parsed.
         */
        if (!SharedBackup.isReadable(manifest)) return@withContext RestoreResult(false, error = "schema_too_new")
        val archive = try {
            // migrate brings older archives up to the current shape before entities are built.
            SharedBackup.migrate(manifest, SharedBackup.decodeArchive(aJson))
        } catch (e: Exception) {
            return@withContext RestoreResult(false, error = "bad_archive")
        }

        /**
         * A single timestamp is used for every restored meal and for each photo's cachedAtMs.
         */
        val now = System.currentTimeMillis()
        val mealEntities = archive.meals.map {
            MealEntity(
                it.id,
                // Meals without a stored or fallback URL go to the local (no-Nightscout) store.
                it.nsUrl ?: fallbackNsUrl ?: SharedLocalMealId.LOCAL_NS_URL,
                it.createdAtMs,
                it.notes,
                it.enteredBy,
                now,
                null,
                null,
            )
        }
        // In replace mode everything is wiped before inserting, so the dedup set is empty.
        // In merge mode the stored photos are read so duplicates are skipped.
        val existing = if (replace) emptySet() else {
            // In merge mode, existing photos are compared by entryId or tsKey plus slot, not by
            // row id.
            photoDao.allForBackup().map { dedupKey(it.entryId, it.tsKey, it.slot) }.toSet()
        }
        val photoEntities = ArrayList<PhotoEntity>()
        for (bp in archive.photos) {
            // Records whose photo file is absent from the zip are dropped without error.
            val bytes = photoBytes[bp.filename] ?: continue
            if (!replace && dedupKey(bp.entryId, bp.tsKey, bp.slot) in existing) continue
            photoEntities.add(
                PhotoEntity(
                    tsKey = bp.tsKey,
                    entryId = bp.entryId,
                    slot = bp.slot,
                    dataUrl = encodeDataUrl(bytes),
                    cachedAtMs = now,
                ),
            )
        }
        /**
         * The wipe and the inserts share one transaction, so a failed insert also rolls back the
         * deletes.
         */
        db.withTransaction {
            if (replace) {
                // MealDao has no bulk delete, so the meals go one by one inside the transaction.
                mealDao.allForBackup().forEach { mealDao.deleteById(it.nsId) }
                photoDao.deleteAll()
            }
            mealDao.upsertAll(mealEntities)
            if (photoEntities.isNotEmpty()) photoDao.insertAll(photoEntities)
        }
        /**
         * Settings are applied outside the transaction, so a failure here leaves the committed
         * meals and photos in place.
         */
        settingsStore.importSettings(archive.settings, includeSensitiveSettings)
        /**
         * The meal count covers every upserted archive meal. The photo count covers only the
         * photos actually inserted.
         */
        RestoreResult(true, mealEntities.size, photoEntities.size, archive.settings.size)
    }

    private fun decodeDataUrl(dataUrl: String): ByteArray? {
        // Without a "base64," marker the result is empty and the photo counts as undecodable.
        val b64 = dataUrl.substringAfter("base64,", "")
        if (b64.isEmpty()) return null
        return try {
            Base64.decode(b64, Base64.NO_WRAP)
        } catch (e: Exception) {
            null
        }
    }

    private fun encodeDataUrl(bytes: ByteArray): String =
        "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)

    /**
     * Prefixes keep entry ids and timestamps apart, e.g. entryId "abc" with slot 2 gives
     * "e:abc:2", while a null entryId with tsKey 500 gives "t:500:2".
     */
    private fun dedupKey(entryId: String?, tsKey: Long, slot: Int): String =
        (if (entryId != null) "e:$entryId" else "t:$tsKey") + ":$slot"
}
