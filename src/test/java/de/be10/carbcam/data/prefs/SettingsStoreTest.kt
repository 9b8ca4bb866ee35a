/*
 * Covers the app's DataStore-backed settings. It checks that updates are seen at once and read
 * back by a second SettingsStore on the same context, and that a backup restores sensitive fields
 * only when asked. It also checks UsageHistoryStore, which records usage events and reads them
 * back newest first, with provider keys shown as labels.
 */
package de.be10.carbcam.data.prefs

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsStoreTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun updatesAreSeenAndSurviveANewStore() = runBlocking {
        val store = SettingsStore(context)
        // On a fresh store the language is "de".
        assertEquals("de", store.data.first().lang)
        // One update covers a string, a double and a float field, so each type's round trip is
        // tested.
        store.update { it.copy(lang = "en", apiSecret = "geheim", restaurantReminderHomeLat = 48.137, kiCalibration = 0.9f) }
        assertEquals("en", store.data.first().lang)

        val reopened = SettingsStore(context).data.first()
        assertEquals("en", reopened.lang)
        assertEquals("geheim", reopened.apiSecret)
        // A delta of 0.0 requires the stored double to come back exactly.
        assertEquals(48.137, reopened.restaurantReminderHomeLat, 0.0)
        assertEquals(0.9f, reopened.kiCalibration)
    }

    @Test
    fun backupImportSkipsSensitiveSettingsUnlessAsked() = runBlocking {
        val store = SettingsStore(context)
        store.update { it.copy(lang = "en", apiSecret = "geheim", carbWarnLimit = 80) }
        val exported = store.exportAllSettings()

        store.update { it.copy(lang = "de", apiSecret = "", carbWarnLimit = 100) }
        // With includeSensitive = false, lang and carbWarnLimit come back from the export, but
        // apiSecret stays "".
        store.importSettings(exported, includeSensitive = false)
        val withoutSecrets = store.data.first()
        assertEquals("en", withoutSecrets.lang)
        assertEquals(80, withoutSecrets.carbWarnLimit)
        assertEquals("", withoutSecrets.apiSecret)

        // With includeSensitive = true, the secret is restored as well.
        store.importSettings(exported, includeSensitive = true)
        assertEquals("geheim", store.data.first().apiSecret)
    }

    @Test
    fun usageEventsAreRecordedNewestFirstAndReadBack() = runBlocking {
        val history = UsageHistoryStore(context)
        // Providers are recorded by key, here "gemini" and "anthropic".
        history.record(UsageType.PHOTO, "gemini", byok = false, timestampMs = 1_000)
        history.record(UsageType.BG_CURVE, "anthropic", byok = true, timestampMs = 2_000)

        val events = UsageHistoryStore(context).events.first()
        // Events come back newest first, 2,000 before 1,000, even though they were recorded oldest
        // first.
        assertEquals(listOf(2_000L, 1_000L), events.map { it.timestampMs })
        // The keys read back as display labels: "anthropic" becomes "Claude" and "gemini" becomes
        // "Gemini".
        assertEquals(listOf("Claude", "Gemini"), events.map { it.provider })
        // The type is stored as a wire string, and UsageType.fromWire turns it back into the enum.
        assertEquals(UsageType.BG_CURVE, UsageType.fromWire(events.first().type))
        assertEquals(true, events.first().byok)
    }
}
