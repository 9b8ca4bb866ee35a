/*
 * Checks that SettingsRepository setters write SettingsStore fields, which a new store then reads
 * back. Some values are changed on the way in, and clearing resets the home location. Also checks
 * that PersonalCorrectionRepository only recommends a correction for a key once it has
 * SharedPersonalCorrection.MIN_SAMPLES samples.
 */
package de.be10.carbcam.data.repository

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import de.be10.carbcam.data.prefs.SettingsStore
import de.be10.carbcam.shared.util.SharedPersonalCorrection
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsRepositoryTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun settersWriteTheSettingsFieldsAndSurviveANewStore() = runBlocking {
        val repo = SettingsRepository(SettingsStore(context))
        repo.setLanguage("en")
        repo.setHealthSync(true)
        // The flag is inverted when stored: disabling What's New sets whatsNewDismissedForever to
        // true.
        repo.setWhatsNewEnabled(false)
        // A radius of 1000 comes back as 250, so the stored radius is not the value given.
        repo.setRestaurantReminderHome(48.1, 11.5, 1000)
        // Thresholds are adjusted before storing: goodHigh 500 becomes 400 and goodLow 20 becomes
        // 40, while okHigh 200 and okLow 70 stay as given.
        repo.setBgQualityThresholds(goodHigh = 500, okHigh = 200, goodLow = 20, okLow = 70)

        // Reading through a new SettingsStore shows the values were persisted, not just kept in
        // the repository.
        val s = SettingsStore(context).data.first()
        assertEquals("en", s.lang)
        assertTrue(s.healthSyncEnabled)
        assertTrue(s.whatsNewDismissedForever)
        assertEquals(48.1, s.restaurantReminderHomeLat, 0.0)
        assertEquals(11.5, s.restaurantReminderHomeLng, 0.0)
        assertEquals(250, s.restaurantReminderHomeRadiusM)
        assertEquals(listOf(400, 200, 40, 70), listOf(s.bgQualityGoodHigh, s.bgQualityOkHigh, s.bgQualityGoodLow, s.bgQualityOkLow))

        repo.setWhatsNewEnabled(true)
        repo.clearRestaurantReminderHome()
        val cleared = repo.settings.first()
        assertFalse(cleared.whatsNewDismissedForever)
        // Clearing sets the home latitude and longitude back to 0.0.
        assertEquals(0.0, cleared.restaurantReminderHomeLat, 0.0)
        assertEquals(0.0, cleared.restaurantReminderHomeLng, 0.0)
    }

    @Test
    fun personalCorrectionRecommendsOnlyWithEnoughConsistentSamples() {
        // The recommendation rests on recorded samples. Before any are recorded it is null, and
        // keys are counted separately, so "salad|lunch" still has none at the end.
        val repo = PersonalCorrectionRepository(context)
        assertNull(repo.recommendationFor("pasta|dinner", 40))
        repeat(SharedPersonalCorrection.MIN_SAMPLES) { i ->
            repo.recordSample("pasta|dinner", SharedPersonalCorrection.Sample(tsMs = i.toLong(), estimatedCarbsG = 40, expectedCarbsG = 50))
        }
        val rec = repo.recommendationFor("pasta|dinner", 40)
        assertNotNull(rec)
        // Each sample estimates 40 g where 50 g was expected, so the recommended delta is 50 − 40
        // = 10 g.
        assertEquals(10, rec!!.deltaG)
        assertEquals(SharedPersonalCorrection.MIN_SAMPLES, rec.sampleCount)
        assertNull(repo.recommendationFor("salad|lunch", 40))
    }
}
