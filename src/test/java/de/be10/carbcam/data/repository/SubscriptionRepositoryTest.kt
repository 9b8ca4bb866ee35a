/*
 * Checks SubscriptionRepository against the proxy API that ApiClient.carbCamProxyApi exposes. Both
 * tests first switch the SettingsStore to a local install token with no Nightscout URL, so the
 * install id comes from that token. The first test reads status, pack config and purchase history.
 * The second test watches what checkAndMigrateInstallId stores as the token changes.
 */
package de.be10.carbcam.data.repository

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import de.be10.carbcam.data.api.ApiClient
import de.be10.carbcam.data.prefs.SettingsStore
import de.be10.carbcam.util.InstallId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Talks to the backend stand-in of stubs/ (see README). */
@RunWith(RobolectricTestRunner::class)
class SubscriptionRepositoryTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun statusConfigAndHistoryComeFromTheBackend() = runBlocking {
        val store = SettingsStore(context)
        // With both Nightscout modes off and nsUrl empty, the install id is derived from
        // localInstallToken, as computeInstallId(false, "", "tok") shows in
        // SharedSettingsLogicTest.
        store.update { it.copy(useNightscout = false, useTenBe = false, nsUrl = "", localInstallToken = "sub-test-token") }
        val repo = SubscriptionRepository(store, ApiClient.carbCamProxyApi, LogRepository())

        val info = repo.refreshStatus()
        assertEquals("free", info.plan)
        assertTrue(info.limit > 0)
        // refreshStatus must also publish the status it returns into the subscription state, not
        // just hand it back.
        assertEquals(info, repo.subscription.value)

        val config = repo.fetchPackConfig()
        // fetchPackConfig returns a nullable result, so only the presence of packs is checked.
        assertNotNull(config?.packs)

        // A fresh token has no purchases, so the history comes back empty.
        assertEquals(emptyList<Any>(), repo.getPurchaseHistory())
    }

    @Test
    fun changedInstallIdIsMigratedAndStored() = runBlocking {
        val store = SettingsStore(context)
        // An empty lastKnownInstallId makes the first check treat the current id as never seen
        // before.
        store.update { it.copy(useNightscout = false, useTenBe = false, nsUrl = "", localInstallToken = "migrate-new", lastKnownInstallId = "") }
        // The id is computed from the same settings snapshot the repository reads, so the two can
        // be compared directly.
        val oldId = InstallId.fromSettings(store.data.first())
        val repo = SubscriptionRepository(store, ApiClient.carbCamProxyApi, LogRepository())
        repo.checkAndMigrateInstallId() // first sight: only saved
        assertEquals(oldId, store.data.first().lastKnownInstallId)

        // A new token yields a new derived id, which the next line confirms before the repository
        // is asked again.
        store.update { it.copy(localInstallToken = "migrate-newer") }
        val newId = InstallId.fromSettings(store.data.first())
        assertNotEquals(oldId, newId)
        repo.checkAndMigrateInstallId()
        // After the second check, the stored id has moved on to the new one.
        assertEquals(newId, store.data.first().lastKnownInstallId)
    }
}
