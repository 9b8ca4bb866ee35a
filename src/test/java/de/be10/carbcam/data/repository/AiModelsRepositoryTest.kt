package de.be10.carbcam.data.repository

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import de.be10.carbcam.shared.api.SharedAiModelsDefaults
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AiModelsRepositoryTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun manifestEntriesWithoutKeyOrModelsAreDropped() {
        val cfg = AiModelsRepository.parseManifest(
            """{"version":12,"updatedAt":"2026-08-01","defaultProvider":"nope","providers":[
                {"key":"gemini","label":"Gemini","models":["g-1","g-2"],"defaultModel":"g-2"},
                {"key":"","label":"leer","models":["x"]},
                {"key":"azure","models":[],"byokOnly":true},
                {"key":"zhipu","models":["glm"],"byokOnly":true,"subscriptionModels":["glm"],"extra":1}
            ]}""",
        )!!
        assertEquals(12, cfg.version)
        assertEquals(listOf("gemini", "zhipu"), cfg.providers.map { it.key })
        // An unknown default provider falls back to the first listed one.
        assertEquals("gemini", cfg.defaultProvider)
        assertEquals("g-2", cfg.defaultModelFor("gemini"))
        assertEquals("zhipu", cfg.providerByKey("zhipu")!!.label)
        assertTrue(cfg.providerByKey("zhipu")!!.byokOnly)
        assertEquals(listOf("glm"), cfg.providerByKey("zhipu")!!.subscriptionModels)

        assertNull(AiModelsRepository.parseManifest("""{"providers":[{"key":"a","models":["m"]}]}"""))
        assertNull(AiModelsRepository.parseManifest("""{"version":3,"providers":[]}"""))
        assertNull(AiModelsRepository.parseManifest("<html>502</html>"))
    }

    @Test
    fun fetchesTheManifestAtMostOncePerInterval() = runBlocking {
        context.getSharedPreferences("carbcam_ai_models", Context.MODE_PRIVATE).edit().clear().commit()
        var now = 1_000_000L
        val repo = AiModelsRepository(context, nowMs = { now })
        assertSame(SharedAiModelsDefaults.snapshot, repo.current())

        assertTrue(repo.refreshIfStale())
        val fetched = repo.current()
        assertEquals(SharedAiModelsDefaults.snapshot.version, fetched.version)
        assertEquals(SharedAiModelsDefaults.snapshot.providers.map { it.key }, fetched.providers.map { it.key })
        assertEquals(SharedAiModelsDefaults.snapshot.defaultModelFor("anthropic"), fetched.defaultModelFor("anthropic"))

        now += SharedAiModelsDefaults.REFRESH_INTERVAL_MS - 1
        assertFalse(repo.refreshIfStale())
        assertTrue(repo.refreshIfStale(force = true))
        now += SharedAiModelsDefaults.REFRESH_INTERVAL_MS
        assertTrue(repo.refreshIfStale(AiModelsRepository.DEFAULT_BASE_URL + "/"))

        // A new instance starts from the stored manifest and knows when it was fetched.
        val reopened = AiModelsRepository(context, nowMs = { now + 1 })
        assertEquals(fetched, reopened.current())
        assertFalse(reopened.refreshIfStale())
    }

    @Test
    fun aFailedFetchKeepsTheSnapshot() = runBlocking {
        context.getSharedPreferences("carbcam_ai_models", Context.MODE_PRIVATE).edit().clear().commit()
        val repo = AiModelsRepository(context)
        assertFalse(repo.refreshIfStale("https://127.0.0.1:1", force = true))
        assertSame(SharedAiModelsDefaults.snapshot, repo.current())
        // A host without the manifest (404) is a failure as well.
        assertFalse(repo.refreshIfStale("https://world.openfoodfacts.org", force = true))
        assertSame(SharedAiModelsDefaults.snapshot, repo.current())
    }
}
