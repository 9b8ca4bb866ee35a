/*
 * Exercises the Room DAOs of CarbCamDatabase on the file the app uses. It covers meals, photos,
 * pending saves and the series cache after an upgrade from version 12 to 13. Every test reaches
 * the database through CarbCamDatabase.get. The singleton is cleared before each test, then closed
 * and cleared again after it, so no test sees a database left open by another.
 */
package de.be10.carbcam.data.db

import de.be10.carbcam.resetDatabaseSingleton
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CarbCamDatabaseTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val url = "https://ns.example"

    /**
     * All meals share the same url. createdAtMs fills two positional fields. dirty defaults to
     * null.
     */
    private fun meal(id: String, createdAtMs: Long, dirty: Boolean? = null) =
        MealEntity(id, url, createdAtMs, "de.be10.carbcam | Brot 50g->24g | KI:24g", null, createdAtMs, dirty)

    /** Another test class's app may have left its database in the singleton. */
    @Before
    fun forgetOtherDatabase() = forgetInstance()

    @After
    fun closeDatabase() {
        // get() returns the instance this test used, or opens one, so the database is closed
        // before the singleton is forgotten.
        CarbCamDatabase.get(context).close()
        forgetInstance()
    }

    private fun forgetInstance() {
        resetDatabaseSingleton()
    }

    @Test
    fun mealsInsertQueryUpdateAndDelete() = runBlocking {
        val dao = CarbCamDatabase.get(context).mealDao()
        dao.upsertAll(listOf(meal("a", 1_000), meal("b", 2_000, dirty = true)))
        // Newest first: b at 2,000 comes before a at 1,000.
        assertEquals(listOf("b", "a"), dao.recentActive(url).map { it.nsId })
        // Only b has dirty = true; a's null does not count as dirty.
        assertEquals(listOf("b"), dao.pendingDirtyPosts(url).map { it.nsId })

        dao.updateRawNotes("a", "neu")
        assertEquals("neu", dao.getById("a")!!.rawNotes)
        // After a soft delete at 5,000, a is left out of the active meals and the count, leaving
        // only b.
        dao.markDeletedSoft("a", 5_000)
        assertEquals(listOf("b"), dao.observeRecentActive(url).first().map { it.nsId })
        assertEquals(1, dao.countActive(url))

        // This is a hard delete: the row is gone and getById returns null.
        dao.deleteById("b")
        assertNull(dao.getById("b"))
    }

    @Test
    fun photosAndPendingSaves() = runBlocking {
        val db = CarbCamDatabase.get(context)
        val photos = db.photoDao()
        // Slot 1 is inserted before slot 0, yet the rows come back in slot order, data:a then
        // data:b.
        photos.insertAll(listOf(PhotoEntity(tsKey = 7, entryId = "e1", slot = 1, dataUrl = "data:b", cachedAtMs = 1), PhotoEntity(tsKey = 7, entryId = "e1", slot = 0, dataUrl = "data:a", cachedAtMs = 2)))
        assertEquals(listOf("data:a", "data:b"), photos.forEntryId("e1").map { it.dataUrl })
        // Deleting by tsKey 7 removes both photo rows.
        photos.deleteForTs(7)
        assertEquals(0, photos.count())

        val pending = db.pendingSaveDao()
        // insert returns the generated row id, which the following calls use.
        val id = pending.insert(PendingSaveEntity(createdAtMs = 1, notes = "n", entryId = "e1", status = "queued"))
        assertEquals(listOf(id), pending.getPending().map { it.id })
        // A failed save stays pending and keeps its error text.
        pending.markFailed(id, error = "HTTP 503")
        assertEquals("HTTP 503", pending.getPending().single().lastError)
        // markSending keeps the entry counted as pending.
        pending.markSending(id)
        assertEquals(1, pending.pendingCount())
        pending.delete(id)
        assertEquals(0, pending.pendingCount())
    }

    @Test
    fun version12FileMigratesWithoutLosingMeals() = runBlocking {
        // The first open writes a meal at the current version. The file is then closed and the
        // singleton forgotten, so it can be edited directly.
        CarbCamDatabase.get(context).mealDao().upsertAll(listOf(meal("kept", 1_000)))
        CarbCamDatabase.get(context).close()
        forgetInstance()
        // Dropping the three cache tables and setting version 12 makes the next get() see an old
        // file. upsertBg below only works if the upgrade to 13 created bg_series_cache again.
        SQLiteDatabase.openDatabase(context.getDatabasePath("carbcam.db").path, null, SQLiteDatabase.OPEN_READWRITE).use { raw ->
            listOf("bg_series_cache", "corr_series_cache", "series_coverage").forEach { raw.execSQL("DROP TABLE $it") }
            raw.version = 12
        }

        val db = CarbCamDatabase.get(context)
        // The meal written before the downgrade must survive the migration.
        assertEquals("kept", db.mealDao().getById("kept")!!.nsId)
        db.seriesCacheDao().upsertBg(listOf(BgSeriesEntity(url, 10, 120.0), BgSeriesEntity(url, 20, 140.0)))
        // Querying the range 0 to 30 returns both rows, at 10 and 20, in time order.
        assertEquals(listOf(120.0, 140.0), db.seriesCacheDao().bgInRange(url, 0, 30).map { it.sgv })
        assertTrue(db.openHelper.readableDatabase.version == 13)
    }
}
