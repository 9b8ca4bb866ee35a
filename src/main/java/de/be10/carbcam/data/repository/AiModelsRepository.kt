package de.be10.carbcam.data.repository

import android.content.Context
import de.be10.carbcam.data.api.ApiClient
import de.be10.carbcam.shared.api.AiModelsConfig
import de.be10.carbcam.shared.api.AiProviderEntry
import de.be10.carbcam.shared.api.SharedAiModelsDefaults
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request

/**
 * Die Liste der KI-Anbieter und -Modelle (Manifest).
 *
 * [current] liefert das zuletzt geladene Manifest (auf Platte in `ai-models.json`, ueberlebt
 * Neustarts) oder den eingebauten [SharedAiModelsDefaults.snapshot], je nachdem, welches die
 * hoehere `version` hat. [refreshIfStale] laedt `<baseUrl>/carbcam-config/ai-models.json`
 * hoechstens einmal pro [SharedAiModelsDefaults.REFRESH_INTERVAL_MS], ausser mit `force`.
 */
class AiModelsRepository(context: Context) {

    private val cacheFile = File(context.applicationContext.filesDir, CACHE_FILE)
    private val lock = Mutex()

    @Volatile
    private var cached: AiModelsConfig? = null

    /** Das aktuell gueltige Manifest; liest beim ersten Aufruf den Platten-Cache. */
    fun current(): AiModelsConfig {
        cached?.let { return it }
        // An unreadable or malformed cache file counts as absent.
        val fromDisk = runCatching { if (cacheFile.isFile) parse(cacheFile.readText()) else null }.getOrNull()
        // On equal versions the downloaded manifest wins over the built-in one.
        val best = listOfNotNull(fromDisk, SharedAiModelsDefaults.snapshot).maxBy { it.version }
        cached = best
        return best
    }

    /**
     * Laedt das Manifest neu, wenn der Platten-Cache aelter als das Intervall ist (oder fehlt),
     * bzw. immer bei [force]. Netz-, HTTP- und Parse-Fehler werden geworfen; der Cache bleibt dann
     * unveraendert.
     */
    suspend fun refreshIfStale(baseUrl: String, force: Boolean = false) {
        lock.withLock {
            val age = System.currentTimeMillis() - cacheFile.lastModified()
            if (!force && cacheFile.isFile && age < SharedAiModelsDefaults.REFRESH_INTERVAL_MS) return
            val url = baseUrl.trimEnd('/') + SharedAiModelsDefaults.URL_PATH
            val body = withContext(Dispatchers.IO) {
                val request = Request.Builder().url(url).get().build()
                ApiClient.client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("ai-models HTTP ${response.code}")
                    response.body?.string().orEmpty()
                }
            }
            // Parsed before writing, so a broken download never replaces a good cache.
            val fetched = parse(body)
            withContext(Dispatchers.IO) { cacheFile.writeText(body) }
            cached = listOf(fetched, SharedAiModelsDefaults.snapshot).maxBy { it.version }
        }
    }

    companion object {
        private const val CACHE_FILE = "ai-models.json"

        private val json = Json { ignoreUnknownKeys = true; isLenient = true }

        /**
         * Reads the manifest JSON in the shape of [AiModelsConfig]. `version` and at least one
         * provider with `key` and `label` are required; everything else takes the class defaults.
         */
        internal fun parse(raw: String): AiModelsConfig {
            val obj = json.parseToJsonElement(raw).jsonObject
            val version = obj["version"]?.jsonPrimitive?.intOrNull
                ?: throw IllegalArgumentException("ai-models: no version")
            val providers = (obj["providers"] as? JsonArray).orEmpty().mapNotNull { el ->
                val p = el as? JsonObject ?: return@mapNotNull null
                val key = p.string("key")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                AiProviderEntry(
                    key = key,
                    label = p.string("label") ?: key,
                    models = p.strings("models"),
                    byokOnly = p["byokOnly"]?.jsonPrimitive?.booleanOrNull ?: false,
                    defaultModel = p.string("defaultModel"),
                    subscriptionModels = p.strings("subscriptionModels"),
                )
            }
            if (providers.isEmpty()) throw IllegalArgumentException("ai-models: no providers")
            return AiModelsConfig(
                version = version,
                updatedAt = obj.string("updatedAt").orEmpty(),
                providers = providers,
                defaultProvider = obj.string("defaultProvider")?.takeIf { it.isNotBlank() } ?: "gemini",
            )
        }

        private fun JsonObject.string(name: String): String? =
            (this[name] as? JsonPrimitive)?.contentOrNull

        private fun JsonObject.strings(name: String): List<String> =
            (this[name] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
    }
}
