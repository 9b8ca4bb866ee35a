/*
 * Runs each backend-facing repository through a full round trip against the stub server and then
 * checks both the local rows and what the server answers. Each test builds its repository from the
 * shared ApiClient, the CarbCamDatabase singleton and a SettingsStore whose install token carries
 * the per-instance `run` suffix, so server-side state from earlier runs does not leak in. Calls
 * within a test depend on each other: later steps use the ids, file names or codes that earlier
 * steps returned. After every test the database is closed and the singleton reset, so the next
 * test opens its own.
 */
package de.be10.carbcam.data.repository

import de.be10.carbcam.resetDatabaseSingleton
import android.Manifest
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import de.be10.carbcam.BuildConfig
import de.be10.carbcam.data.api.ApiClient
import de.be10.carbcam.data.db.CarbCamDatabase
import de.be10.carbcam.data.db.MealEntity
import de.be10.carbcam.data.db.PhotoEntity
import de.be10.carbcam.data.geo.Geocoder
import de.be10.carbcam.data.prefs.SettingsStore
import de.be10.carbcam.shared.api.FeedbackFood
import de.be10.carbcam.util.InstallId
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The backend-facing repositories against the stand-ins of stubs/ (started before the tests):
 * what they send is what the stand-in stores, and what it answers is what they read back.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BackendRepositoriesStubTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val api = ApiClient.carbCamProxyApi
    /**
     * One LogRepository is shared by every repository built in a test, so lines logged in the test
     * body are what a repository can attach to what it sends.
     */
    private val log = LogRepository()
    /**
     * Base-36 of the wall clock plus the nano timer gives a short suffix that differs between
     * runs. JUnit 4 creates a new instance for each test method, so each test also gets its own
     * value, which is used in install tokens, file names and share ids.
     */
    private val run = System.currentTimeMillis().toString(36) + System.nanoTime().toString(36)

    /** A settings store whose install id is new for this run, so the stand-in's state is fresh. */
    private suspend fun storeFor(who: String): SettingsStore =
        SettingsStore(context).also { s -> s.update { it.copy(nsUrl = "", localInstallToken = "test-$who-$run") } }

    /**
     * Closes the instance that CarbCamDatabase.get hands out, then resets the singleton. Resetting
     * first would make get open a new database just to close it, and the used one would stay open.
     */
    @After
    fun closeDatabase() {
        CarbCamDatabase.get(context).close()
        resetDatabaseSingleton()
    }

    /**
     * Fills a bitmap with one colour and compresses it to JPEG at quality 90. The default 64×48
     * keeps payloads small, and the photo test asks for 1200×900 to get a larger upload.
     */
    private fun jpegBytes(w: Int = 64, h: Int = 48): ByteArray {
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 120, 40)) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    /**
     * Checks only the JPEG start-of-image marker FF D8 in the first two bytes. The size guard
     * keeps short or empty arrays from throwing on the index.
     */
    private fun isJpeg(b: ByteArray) = b.size > 3 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte()

    @Test
    fun feedbackIsSentPolledThreadedRepliedAndUpdated() = runBlocking {
        val store = storeFor("fb")
        val dao = CarbCamDatabase.get(context).feedbackDao()
        val repo = FeedbackRepository(store, api, dao, log)
        // Puts a line in the shared log before the draft is sent with includeLog = true, which the
        // thread check below reads back as has_debug_log.
        log.info("vor dem Senden", "x=1")
        val draft = FeedbackRepository.FeedbackDraft(
            mealTimeMs = 1_700_000_000_000L,
            aiCarbs = 42.7,
            userCarbs = 50.0,
            foods = listOf(FeedbackFood("Brot", 80.0, 38.0, "high", ok = false, correction = "eher 45 g")),
            note = "Brot war zu niedrig geschätzt",
            photoBase64 = null,
            includeLog = true,
        )
        val sent = repo.sendFeedback(draft)
        assertFalse(sent.wasInsertFallback)
        val row = dao.byId(sent.localId)!!
        assertEquals(sent.serverId, row.serverId)
        // The draft's aiCarbs of 42.7 is stored as 42, so the value is truncated rather than
        // rounded, since rounding would give 43.
        assertEquals(42, row.aiCarbs)
        assertEquals(1, row.foodsCount)
        assertEquals(1_700_000_000_000L, row.mealTimeMs)
        // decodeFoods turns the row's stored foods back into the list that was sent, with the ok
        // flag and the correction text intact.
        assertEquals(draft.foods, repo.decodeFoods(row))

        // The thread fetched by server id holds exactly one message, the draft's note, because no
        // reply has been posted yet.
        val thread = repo.fetchThread(sent.serverId)!!
        assertEquals(draft.note, thread.messages.single().text)
        assertEquals(true, thread.messages.single().has_debug_log)

        // The reply carries a base64 JPEG without line wraps and no debug log, the opposite of the
        // first message.
        val reply = repo.postReply(sent.serverId, "Nachtrag mit Foto", includeDebugLog = false,
            photoBase64 = Base64.encodeToString(jpegBytes(), Base64.NO_WRAP))
        assertTrue(reply.messageId > 0)
        // pollStatus writes the server's status and the replies into the local row, which is then
        // looked up by server id rather than by local id.
        repo.pollStatus()
        val polled = dao.byServerId(sent.serverId)!!
        assertEquals("open", polled.status)
        assertTrue(polled.repliesJson!!.contains("Nachtrag mit Foto"))

        // With updateOf set, sending changes the existing feedback: the server id and the local id
        // stay the same, and only the note changes.
        val updated = repo.sendFeedback(draft.copy(note = "korrigiert", updateOf = sent.serverId))
        assertFalse(updated.wasInsertFallback)
        assertEquals(sent.serverId, updated.serverId)
        assertEquals(sent.localId, updated.localId)
        assertEquals("korrigiert", dao.byId(sent.localId)!!.note)

        // A reply to a ticket the server doesn't know removes the local row and says so.
        try {
            // An offset of a million above the real id gives a server id that this fresh install
            // token has never created.
            repo.postReply(sent.serverId + 1_000_000, "ins Leere", includeDebugLog = false)
            fail("an unknown ticket must be refused")
        } catch (e: Exception) {
            assertTrue(e.toString(), e is FeedbackNotFoundException)
        }
    }

    @Test
    fun photosAreUploadedListedFetchedAndDeleted() = runBlocking {
        val store = storeFor("photo")
        val dao = CarbCamDatabase.get(context).photoDao()
        val repo = PhotoRepository(context, store, api, dao, log)
        val file = File(context.cacheDir, "meal-$run.jpg").apply { writeBytes(jpegBytes(1200, 900)) }
        // The entry id gets a fresh numeric tail from the nano timer, so the remote listing by
        // entry id only finds this test's upload.
        val eid = "17000${System.nanoTime() % 100_000_000}"

        // The entry id is passed with surrounding spaces, and the listing by the bare id below
        // finds the upload, so the spaces do not become part of the stored id.
        val names = repo.uploadPhotos(listOf(Uri.fromFile(file)), entryId = " $eid ")
        assertEquals(1, names.size)
        assertEquals(names, repo.fetchFilenamesByEid(eid))

        // With size = null the photo comes back as a full data URL, which the thumbnail builder
        // and the local store then use as their input.
        val dataUrl = repo.fetchPhotoRemote(names.single(), size = null)!!
        assertTrue(dataUrl.startsWith("data:image/jpeg;base64,"))
        // The first entry is not a photo, and a thumbnail is still built from the valid data URL,
        // so bad entries are skipped rather than failing the whole call. The result is plain
        // base64 of a JPEG.
        val thumb = repo.buildShareThumb(listOf("not a photo", dataUrl))!!
        assertTrue(isJpeg(Base64.decode(thumb, Base64.DEFAULT)))
        assertNull(repo.buildShareThumb(emptyList()))

        // Local photos are keyed by meal timestamp plus entry id. deleteForMeal removes the local
        // list and the remote files named in `names`.
        repo.saveLocal(1_700_000_000_000L, eid, listOf(dataUrl))
        assertEquals(listOf(dataUrl), repo.loadLocal(1_700_000_000_000L, eid))
        repo.deleteForMeal(1_700_000_000_000L, eid, names)
        assertEquals(emptyList<String>(), repo.loadLocal(1_700_000_000_000L, eid))
        assertEquals(emptyList<String>(), repo.fetchFilenamesByEid(eid))
        assertNull(repo.fetchPhotoRemote(names.single(), size = null))
        assertFalse(repo.isPhotoKnownDead(names.single())) // only dead once both sizes answered 404
        // The call without a size uses the default size. After the earlier request with size =
        // null, both sizes have now answered 404.
        assertNull(repo.fetchPhotoRemote(names.single()))
        assertTrue(repo.isPhotoKnownDead(names.single()))
    }

    @Test
    fun aMealIsSharedFoundNearbyVotedReportedAndRemoved() = runBlocking {
        // Two stores with different tokens give two different install ids, so the voter is never
        // the owner.
        val owner = InstallId.fromSettings(storeFor("sharer").data.first())
        val voter = InstallId.fromSettings(storeFor("voter").data.first())
        val shares = ShareRepository(log)
        val mealId = "meal-$run"
        val thumb = Base64.encodeToString(jpegBytes(), Base64.NO_WRAP)
        // A spot of its own, far from other tests' shares.
        val lat = 40.0 + (System.nanoTime() % 10_000) / 1_000.0
        // Longitude stays fixed, so only the latitude chosen above separates this test's share
        // from others.
        val lng = -30.0

        val shared = shares.shareMeal(owner, SharedMealPayload(
            meal_id = mealId, eaten_at = 1_700_000_000_000L, community_carbs_g = 50, ai_carbs_g = 45,
            items = listOf(SharedFoodItem("Pasta", 40), SharedFoodItem("Salat", 5)),
            photo_thumb = thumb, lat = lat, lng = lng, location_name = "Trattoria", comment = "  lecker ",
        )).getOrThrow()
        val shareId = shared.shared_meals.single().id
        // The owner's list of share ids holds both the server's share id and the meal id that was
        // shared.
        assertEquals(setOf(shareId, mealId), shares.getOwnShareIds(owner).toSet())
        // Sharing the same meal again is "already shared", which counts as done.
        assertTrue(shares.shareMeal(owner, SharedMealPayload(meal_id = mealId, community_carbs_g = 1, ai_carbs_g = 1)).isSuccess)

        val app = context as Application
        // Robolectric needs the fine-location permission, an enabled GPS provider and a simulated
        // fix before LocationRepository can read a position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // 0.01° of latitude is about 1.1 km, so the fix lies close to the share's coordinates.
            latitude = lat + 0.01; longitude = lng; time = System.currentTimeMillis()
        })
        val locations = LocationRepository(context, shares)
        // The radius is 25 km until a value is stored. Writing 40 through a second SettingsStore
        // is then seen by the same LocationRepository, so the radius is read from the store on
        // each call.
        assertEquals(25f, locations.getNearbyRadiusKm())
        SettingsStore(context).update { it.copy(nearbyRadiusKm = 40) }
        assertEquals(40f, locations.getNearbyRadiusKm())

        val nearby = locations.fetchNearbyShares(5f)
        assertEquals(lat + 0.01, nearby.currentLat, 1e-9)
        val found = nearby.allMeals.single { it.id == shareId }
        // Foods come back as "name (grams g)" joined by ", ", in the order they were shared.
        assertEquals("Pasta (40 g), Salat (5 g)", found.foods)
        assertEquals(45, found.ai_carbs)
        // The payload's community_carbs_g of 50 is returned as user_carbs, and ai_carbs_g of 45 as
        // ai_carbs.
        assertEquals(50, found.user_carbs)
        // The comment "  lecker " is returned as "lecker", so surrounding whitespace is trimmed.
        assertEquals("lecker", found.comment)
        assertEquals("Trattoria", found.location_name)
        assertNotNull(found.photo_url)

        assertTrue(shares.markHelpful(shareId, voter))
        // markHelpful answers false for an unknown share instead of throwing, while reportShare
        // below throws IllegalStateException for one.
        assertFalse(shares.markHelpful("no-such-share-$run", voter))
        assertEquals(1, locations.fetchNearbyShares(5f).allMeals.single { it.id == shareId }.helpful_count)
        shares.reportShare(shareId, voter, "wrong", "zu wenig Nudeln")
        try {
            shares.reportShare("no-such-share-$run", voter, "spam")
            fail("reporting an unknown share must fail")
        } catch (_: IllegalStateException) {
        }

        assertTrue(shares.deleteSharedMeal(owner, mealId).isSuccess)
        // A second delete of the same meal fails because nothing is left on the server to remove.
        assertTrue(shares.deleteSharedMeal(owner, mealId).isFailure)
        assertEquals(emptyList<String>(), shares.getOwnShareIds(owner))
        assertTrue(locations.fetchNearbyShares(5f).allMeals.none { it.id == shareId })
    }

    @Test
    fun referralCodeIsFetchedAndClaimedByAnotherInstall() = runBlocking {
        val inviter = ReferralRepository(storeFor("inviter"), api, log)
        val code = inviter.refreshStatus().getOrThrow().code
        // Codes have exactly six characters, which the chunking into two groups of three below
        // relies on.
        assertEquals(6, code.length)
        assertTrue(inviter.claimCode(code).isFailure) // one's own code is refused
        assertTrue(inviter.claimCode("abc").isFailure)

        val friend = ReferralRepository(storeFor("friend"), api, log)
        // A code like "ABCDEF" is sent as "abc-def". It is still accepted, so claimCode ignores
        // case and dashes before matching.
        assertEquals("created", friend.claimCode(code.lowercase().chunked(3).joinToString("-")).getOrThrow().status)
        assertTrue(friend.hasClaimedOwn.value)
        // Claiming the same code again reports "already_pending" as a successful result, not as a
        // failure.
        assertEquals("already_pending", friend.claimCode(code).getOrThrow().status)
    }

    @Test
    fun updateCheckAndStatusMessage() = runBlocking {
        val repo = UpdateRepository(context, api, log)
        // The stand-in's latest version is the app's own, so nothing is newer and nothing forced.
        assertNull(repo.checkForUpdate())
        assertNull(repo.checkForceUpdate())
        // forceCheckUpdate returns the latest version even when it equals the installed one, while
        // checkForUpdate above returns null for it.
        assertEquals(BuildConfig.APP_VERSION_NAME, repo.forceCheckUpdate()?.version)

        val prefs = context.getSharedPreferences("carbcam_status", Context.MODE_PRIVATE)
        val msg = repo.fetchStatusMessage("en", prefs)
        // A status message is optional. When one is returned it must be active and carry text.
        if (msg != null) assertTrue(msg.active && !msg.message.isNullOrBlank())
        // The last-modified value is stored in the given prefs whether or not a message came back,
        // so the next fetch can send it.
        assertNotNull(prefs.getString(UpdateRepository.PREF_STATUS_LAST_MODIFIED, null))
    }

    @Test
    fun reverseGeocodingNamesAKnownPlace() = runBlocking {
        val place = Geocoder(context).reverseGeocode(52.52911, 13.40121)!!
        // displayName is passed as the failure message, so a mismatch shows the name the geocoder
        // actually returned.
        assertTrue(place.displayName, place.displayName.startsWith("Trattoria Lupo, Torstraße 96"))
    }

    @Test
    fun backupExportAndReplaceImportRoundTrip() = runBlocking {
        val db = CarbCamDatabase.get(context)
        val store = storeFor("backup")
        val repo = BackupRepository(db, db.mealDao(), db.photoDao(), store)
        val url = "https://ns.example"
        db.mealDao().upsertAll(listOf(MealEntity("m1", url, 1_000, "de.be10.carbcam | Brot", null, 1_000)))
        val dataUrl = "data:image/jpeg;base64," + Base64.encodeToString(jpegBytes(), Base64.NO_WRAP)
        db.photoDao().insertAll(listOf(PhotoEntity(tsKey = 1_000, entryId = "e1", slot = 0, dataUrl = dataUrl, cachedAtMs = 5)))

        val zip = ByteArrayOutputStream().also { repo.export(it, BuildConfig.APP_VERSION_NAME) }.toByteArray()

        // The database is changed after the export, with one extra meal and no photos, so the
        // replace import can be seen removing m2 and restoring the photo.
        db.mealDao().upsertAll(listOf(MealEntity("m2", url, 2_000, "de.be10.carbcam | Apfel", null, 2_000)))
        db.photoDao().deleteAll()
        val restored = repo.import(ByteArrayInputStream(zip), replace = true, includeSensitiveSettings = false, fallbackNsUrl = null)
        assertTrue(restored.error, restored.ok)
        assertEquals(1, restored.meals)
        assertEquals(1, restored.photos)
        // Only m1 is left, so replace mode dropped the meal added after the export.
        assertEquals(listOf("m1"), db.mealDao().allForBackup().map { it.nsId })
        val photo = db.photoDao().forEntryId("e1").single()
        assertEquals(0, photo.slot)
        assertEquals(dataUrl, photo.dataUrl)

        // Merging the same archive again adds no duplicate photo.
        assertEquals(0, repo.import(ByteArrayInputStream(zip), replace = false, includeSensitiveSettings = false, fallbackNsUrl = null).photos)
        // Three arbitrary bytes are not a zip, and import reports this through ok = false instead
        // of throwing.
        assertFalse(repo.import(ByteArrayInputStream(byteArrayOf(1, 2, 3)), true, false, null).ok)
    }
}
