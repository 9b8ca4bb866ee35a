/*
 * Checks which model manifest AiModelsRepository serves. It answers with the built-in
 * SharedAiModelsDefaults.snapshot until a manifest is fetched or found in filesDir/ai-models.json.
 * A fetched manifest is stored in that file and read by later instances. A stored manifest with a
 * higher version than the built-in one replaces it.
 */
package de.be10.carbcam.data.repository

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import de.be10.carbcam.shared.api.SharedAiModelsDefaults
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Fetches the manifest from the backend stand-in of stubs/ (see README). */
@RunWith(RobolectricTestRunner::class)
class AiModelsRepositoryTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun builtInSnapshotUntilAManifestIsFetched() = runBlocking {
        val repo = AiModelsRepository(context)
        // Before any fetch, current() is the built-in snapshot.
        assertEquals(SharedAiModelsDefaults.snapshot, repo.current())

        // force = true fetches the manifest whether or not the stored one counts as stale.
        repo.refreshIfStale("https://ns.vendor.example", force = true)
        assertTrue(File(context.filesDir, "ai-models.json").isFile)
        val fetched = repo.current()
        // The server's manifest matches the built-in one in version, provider keys and default
        // provider.
        assertEquals(SharedAiModelsDefaults.snapshot.version, fetched.version)
        assertEquals(SharedAiModelsDefaults.snapshot.providers.map { it.key }, fetched.providers.map { it.key })
        assertEquals(SharedAiModelsDefaults.snapshot.defaultProvider, fetched.defaultProvider)

        // A new instance reads the stored manifest.
        assertEquals(fetched, AiModelsRepository(context).current())
    }

    @Test
    fun newerManifestWinsOverTheBuiltInOne() {
        // One above the built-in version, so the file counts as newer.
        val newer = SharedAiModelsDefaults.snapshot.version + 1
        // The written JSON names no defaultProvider. Its only provider is gemini, with a single
        // model, m1.
        File(context.filesDir, "ai-models.json").writeText(
            """{"version":$newer,"updatedAt":"x","providers":[{"key":"gemini","label":"Gemini","models":["m1"],"byokOnly":false}]}""",
        )
        val current = AiModelsRepository(context).current()
        assertEquals(newer, current.version)
        assertEquals(listOf("m1"), current.providers.single().models)
        // Even though the file names no default, current() reports gemini as the default provider.
        assertEquals("gemini", current.defaultProvider)
    }
}
