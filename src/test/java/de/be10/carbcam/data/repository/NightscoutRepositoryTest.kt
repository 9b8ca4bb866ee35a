/*
 * Drives NightscoutRepository against the Nightscout stub server and an in-memory Room database.
 * Each test first writes the settings it needs, and most save a meal locally as dirty and push it,
 * which returns the server id. The server is then queried directly, by the exact created_at time
 * and event type, to check what was written. Each test uses its own time offset into the past and
 * a random entry id, so tests sharing the server do not see each other's treatments.
 */
package de.be10.carbcam.data.repository

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import de.be10.carbcam.data.api.ApiClient
import de.be10.carbcam.data.db.CarbCamDatabase
import de.be10.carbcam.data.prefs.SettingsStore
import de.be10.carbcam.shared.util.NoteEncoderFoodInput
import de.be10.carbcam.shared.util.SharedCrypto
import de.be10.carbcam.shared.util.SharedMealNoteEncoder
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

/** The merged repository against the Nightscout stand-in of stubs/ and the real database. */
@RunWith(RobolectricTestRunner::class)
class NightscoutRepositoryTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The in-memory database is not the app's singleton. Main-thread queries are allowed because
     * the tests run inside runBlocking, and the database is closed after each test.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, CarbCamDatabase::class.java).allowMainThreadQueries().build()
    private val settings = SettingsStore(context)
    private val repo = NightscoutRepository(
        settingsStore = settings,
        api = ApiClient.nightscoutApi,
        mealDao = db.mealDao(),
        tombstoneDao = db.nsTombstoneDao(),
        seriesCacheDao = db.seriesCacheDao(),
        proxyApi = ApiClient.carbCamProxyApi,
    )
    private val url = "https://nightscout.example"
    private val secret = "carbcam-stub-secret"

    @After
    fun close() = db.close()

    /**
     * Turns on Nightscout with URL, secret, API version and access token, and can also turn on
     * saving carbs to Nightscout. useTenBe is switched off in every case.
     */
    private suspend fun useNightscout(version: String = "v1", saveCarbs: Boolean = false) = settings.update {
        it.copy(useTenBe = false, nsUrl = url, apiSecret = secret, nsApiVersion = version,
            nsAccessToken = "carbcam-0123456789abcdef", useNightscout = true, saveCarbsToNightscout = saveCarbs)
    }

    private fun note(eid: String, userCarbs: Int? = null) =
        SharedMealNoteEncoder.buildNote(listOf(NoteEncoderFoodInput("Pizza", 300, 90)), userCarbs = userCarbs, entryId = eid)

    /**
     * Saves the meal locally as dirty and pushes it. The !! fails the test when the push returns
     * null.
     */
    private suspend fun saveAndPush(eid: String, at: Long, userCarbs: Int? = null): String {
        val notes = note(eid, userCarbs)
        val localId = repo.saveLocalDirty(createdAtMs = at, notes = notes, entryId = eid)
        return repo.pushDirtyToNs(localId, at, notes)!!
    }

    /**
     * Sets gte and lte to the same time, so only treatments created at exactly `at` come back. The
     * secret is sent as its SHA-1, which is the form the Nightscout v1 API expects.
     */
    private suspend fun serverNotes(at: Long, eventType: String = "Note") = ApiClient.nightscoutApi.getTreatments(
        "$url/api/v1/treatments.json?find[created_at][\$gte]=${NightscoutRepository.isoFormat(at)}" +
            "&find[created_at][\$lte]=${NightscoutRepository.isoFormat(at)}&find[eventType]=$eventType",
        SharedCrypto.sha1(secret),
    )

    @Test
    fun savedMealIsPushedAndLoadedBackWithApiV1AndV3() = runBlocking {
        for (version in listOf("v1", "v3")) {
            useNightscout(version)
            val eid = UUID.randomUUID().toString()
            val at = System.currentTimeMillis() - 60_000
            val nsId = saveAndPush(eid, at)
            assertNotNull(db.mealDao().getById(nsId))
            assertTrue(version, repo.loadMeals(50).any { it.nsId == nsId && it.entryId == eid })
        }
    }

    @Test
    fun aSlashAfterTheAddressKeepsSavedMealsInTheObservedList() = runBlocking {
        useNightscout()
        // A trailing slash on the address must still match the nsUrl stored on saved meals,
        // otherwise observeMeals would leave the meal out.
        settings.update { it.copy(nsUrl = "$url/") }
        val nsId = saveAndPush(UUID.randomUUID().toString(), System.currentTimeMillis() - 90_000)
        assertTrue(repo.observeMeals().first().any { it.nsId == nsId })
    }

    @Test
    fun mealStaysDirtyLocallyWhenTheServerIsUnreachable() = runBlocking {
        settings.update { it.copy(useTenBe = false, nsUrl = "https://offline.example", apiSecret = secret, useNightscout = true) }
        val notes = note("offline-1")
        val localId = repo.saveLocalDirty(createdAtMs = 1_000, notes = notes, entryId = "offline-1")
        // The push returns null when the host cannot be reached, and the local row keeps its dirty
        // flag for a later retry.
        assertEquals(null, repo.pushDirtyToNs(localId, 1_000, notes))
        assertEquals(true, db.mealDao().getById(localId)!!.dirty)
    }

    @Test
    fun connectionTestAcceptsTheSecretAndTokenAndRefusesAWrongSecret() = runBlocking {
        assertTrue(repo.testConnection(url, secret).isSuccess)
        // With v3, an empty secret plus a valid access token is enough. Below, a wrong secret and
        // a wrong token are each refused.
        assertTrue(repo.testConnection(url, "", apiVersion = "v3", accessToken = "carbcam-0123456789abcdef").isSuccess)
        assertFalse(repo.testConnection(url, "falsch").isSuccess)
        assertFalse(repo.testConnection(url, "", apiVersion = "v3", accessToken = "carbcam-ffffffffffffffff").isSuccess)
    }

    @Test
    fun editedNoteReachesTheServer() = runBlocking {
        useNightscout()
        val eid = UUID.randomUUID().toString()
        val at = System.currentTimeMillis() - 120_000
        val nsId = saveAndPush(eid, at)
        val edited = SharedMealNoteEncoder.withUserNote(note(eid), "mit Salat")
        assertTrue(repo.pushNoteUpdateToNs(nsId, at, edited))
        assertEquals(edited, serverNotes(at).single { it._id == nsId }.notes)
    }

    @Test
    fun deletedMealStaysHiddenAfterReloadAndIsDeletedOnTheServer() = runBlocking {
        useNightscout()
        val at = System.currentTimeMillis() - 180_000
        val nsId = saveAndPush(UUID.randomUUID().toString(), at)
        // A soft delete hides the meal from loadMeals before the server is told. After
        // pushPendingSoftDelete the treatment is gone on the server, and a reload still leaves the
        // meal hidden.
        repo.softDeleteTreatment(nsId)
        assertFalse(repo.loadMeals(50).any { it.nsId == nsId })
        repo.pushPendingSoftDelete(nsId)
        assertTrue(serverNotes(at).none { it._id == nsId })
        assertFalse(repo.loadMeals(50).any { it.nsId == nsId })
    }

    @Test
    fun carbCorrectionIsSyncedOncePerMeal() = runBlocking {
        useNightscout(saveCarbs = true)
        val eid = UUID.randomUUID().toString()
        val at = System.currentTimeMillis() - 240_000
        repo.syncCarbCorrection(at, note(eid, userCarbs = 80))
        // The second correction for the same meal replaces the first, so the server holds one Carb
        // Correction with 85.0, not two.
        repo.syncCarbCorrection(at, note(eid, userCarbs = 85))
        // The event type is URL-encoded here because it goes straight into the query string.
        val corrections = serverNotes(at, "Carb%20Correction")
        assertEquals(listOf(85.0), corrections.map { it.carbs })
        repo.deleteCarbCorrectionForMeal(at, eid)
        assertTrue(serverNotes(at, "Carb%20Correction").isEmpty())
    }

    @Test
    fun localMealsMoveToNightscoutOnceItIsConfigured() = runBlocking {
        settings.update { it.copy(useNightscout = false) }
        val at = System.currentTimeMillis() - 300_000
        val localId = repo.saveLocalDirty(at, note("local-1"), "local-1")
        // With Nightscout off, the meal is stored under LOCAL_NS_URL. That marker is what
        // migrateLocalMealsToNs moves once Nightscout is set up.
        assertEquals(repo.LOCAL_NS_URL, db.mealDao().getById(localId)!!.nsUrl)

        useNightscout()
        val result = repo.migrateLocalMealsToNs()
        assertEquals(1, result.migrated)
        assertEquals(0, result.failed)
        assertEquals(1, serverNotes(at).size)
    }

    @Test
    fun glucoseAroundAMealComesFromTheSeededEntries() = runBlocking {
        useNightscout()
        // Asks for glucose around a time three hours ago. The stub's seeded entries give more than
        // 30 values, all in 40 to 400.
        val entries = repo.fetchBgAround(System.currentTimeMillis() - 3 * 3_600_000L)
        assertTrue(entries.size > 30)
        assertTrue(entries.all { it.sgv in 40.0..400.0 })
    }
}
