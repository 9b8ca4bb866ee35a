/*
 * Runs meal analysis through AnalyzeRepository against the AI server of stubs/, with real settings
 * and usage stores. Each test first writes a new random localInstallToken and switches Nightscout
 * off. It then checks that a text-only analysis returns foods with carbs, records one usage event
 * and completes its refine session. It also checks that repeated analyses end in a 429 quota
 * error.
 */
package de.be10.carbcam.data.repository

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import de.be10.carbcam.data.api.ApiClient
import de.be10.carbcam.data.prefs.SettingsStore
import de.be10.carbcam.data.prefs.UsageHistoryStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

/** Meal analysis through the app's repository against the AI stand-in of stubs/. */
@RunWith(RobolectricTestRunner::class)
class AnalyzeRepositoryTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val settings = SettingsStore(context)
    private val usage = UsageHistoryStore(context)
    /**
     * The repository receives ApiClient's proxy API, the two stores and a SubscriptionRepository.
     * The LogRepository given to the repository is a separate instance from the one given to the
     * subscription.
     */
    private val repo = AnalyzeRepository(
        context, settings, ApiClient.carbCamProxyApi, LogRepository(),
        SubscriptionRepository(settings, ApiClient.carbCamProxyApi, LogRepository()), usage, AiModelsRepository(context),
    )

    /**
     * Each call writes a new random install token and turns Nightscout off, so every test runs as
     * a local install with its own token.
     */
    private suspend fun freshInstall() = settings.update {
        it.copy(useNightscout = false, nsUrl = "", localInstallToken = UUID.randomUUID().toString())
    }

    @Test
    fun textHintGivesFoodsWithCarbsAndIsCounted() = runBlocking {
        freshInstall()
        // No images are passed; only the text hint is sent.
        val result = repo.analyze(emptyList(), hint = "150 g Reis und 2 Brötchen")
        val foods = result.payload.foods
        assertTrue(foods.size >= 2)
        assertTrue(foods.all { it.carbs_g > 0 })
        // The total may include more than the listed foods but must not be less than their sum.
        assertTrue(result.payload.total_carbs_g!! >= foods.sumOf { it.carbs_g })
        // Even a text-only analysis is counted as type "photo" in the newest usage event.
        assertEquals("photo", usage.events.first().first().type)
        // The refine session named in the result must report status "done" when polled.
        assertEquals("done", repo.pollRefineSession(assertNotNullId(result.refineSessionId))!!.status)
    }

    private fun assertNotNullId(id: String?): String { assertNotNull(id); return id!! }

    @Test
    fun usedUpFreeQuotaIsReportedAsQuotaError() = runBlocking {
        freshInstall()
        // repeat stops at the first failing call, and runCatching keeps that exception. If all 100
        // calls succeed, error is null and the cast below fails the test.
        val error = runCatching { repeat(100) { repo.analyze(emptyList(), hint = "Reis") } }.exceptionOrNull()
        val quota = (error as AnalyzeRepository.AnalyzeException)
        // The exception carries HTTP 429 and a quota body whose error is "quota_exceeded".
        assertEquals(429, quota.httpCode)
        assertEquals("quota_exceeded", quota.quota!!.error)
    }
}
