package de.be10.carbcam.data.repository

import android.content.Context
import de.be10.carbcam.data.api.ApiClient
import de.be10.carbcam.shared.api.AiModelsConfig
import de.be10.carbcam.shared.api.AiProviderEntry
import de.be10.carbcam.shared.api.SharedAiModelsDefaults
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
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The list of AI providers and models the settings offer.
 *
 * Starts from the built-in [SharedAiModelsDefaults.snapshot], or from the last manifest fetched
 * if that one is at least as new. [refreshIfStale] loads the JSON manifest at
 * [SharedAiModelsDefaults.URL_PATH] from the backend, at most once per
 * [SharedAiModelsDefaults.REFRESH_INTERVAL_MS] unless forced. Whatever goes wrong there, the
 * current list stays.
 */
class AiModelsRepository(
    context: Context,
    private val httpClient: OkHttpClient = ApiClient.client,
    private val nowMs: () -> Long = System::currentTimeMillis,
) {
    companion object {
        /** Host of the manifest, the backend host of the subscription calls. */
        const val DEFAULT_BASE_URL = "https://ns.vendor.example"

        private const val PREFS = "carbcam_ai_models"
        private const val KEY_JSON = "manifest_json"
        private const val KEY_FETCHED_AT = "fetched_at_ms"

        private val json = Json { ignoreUnknownKeys = true; isLenient = true }

        /**
         * The manifest as an [AiModelsConfig], or null when it is not one: no version, or no
         * provider with a key and at least one model. Provider entries lacking either are dropped.
         */
        fun parseManifest(raw: String): AiModelsConfig? = runCatching {
            val root = json.parseToJsonElement(raw) as? JsonObject ?: return null
            val version = (root["version"] as? JsonPrimitive)?.intOrNull ?: return null
            val providers = (root["providers"] as? JsonArray).orEmpty().mapNotNull { el ->
                val p = el as? JsonObject ?: return@mapNotNull null
                val key = p.string("key")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                val models = p.stringList("models")
                if (models.isEmpty()) return@mapNotNull null
                AiProviderEntry(
                    key = key,
                    label = p.string("label")?.takeIf { it.isNotBlank() } ?: key,
                    models = models,
                    byokOnly = (p["byokOnly"] as? JsonPrimitive)?.booleanOrNull ?: false,
                    defaultModel = p.string("defaultModel")?.takeIf { it.isNotBlank() },
                    subscriptionModels = p.stringList("subscriptionModels"),
                )
            }
            if (providers.isEmpty()) return null
            val defaultProvider = root.string("defaultProvider")
                ?.takeIf { d -> providers.any { it.key == d } }
                ?: providers.first().key
            AiModelsConfig(
                version = version,
                updatedAt = root.string("updatedAt").orEmpty(),
                providers = providers,
                defaultProvider = defaultProvider,
            )
        }.getOrNull()

        private fun JsonObject.string(name: String): String? = (this[name] as? JsonPrimitive)
            ?.takeIf { it.isString }?.contentOrNull

        private fun JsonObject.stringList(name: String): List<String> = (this[name] as? JsonArray).orEmpty()
            .mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.contentOrNull?.takeIf(String::isNotBlank) }
    }

    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val mutex = Mutex()

    @Volatile
    private var config: AiModelsConfig = loadStored()

    /** Time of the last fetch attempt, successful or not; 0 before the first one. */
    @Volatile
    private var lastAttemptMs: Long = prefs.getLong(KEY_FETCHED_AT, 0L)

    /** The list in use now. */
    fun current(): AiModelsConfig = config

    /**
     * Fetches the manifest from [baseUrl] when the last attempt is [SharedAiModelsDefaults.REFRESH_INTERVAL_MS]
     * or more ago, or when [force] is set. Returns true when a new list was taken over; on any
     * failure the current list stays and false is returned.
     */
    suspend fun refreshIfStale(baseUrl: String = DEFAULT_BASE_URL, force: Boolean = false): Boolean = mutex.withLock {
        val now = nowMs()
        if (!force && lastAttemptMs > 0L && now - lastAttemptMs < SharedAiModelsDefaults.REFRESH_INTERVAL_MS) {
            return@withLock false
        }
        lastAttemptMs = now
        val raw = withContext(Dispatchers.IO) {
            runCatching {
                val request = Request.Builder()
                    .url(baseUrl.trimEnd('/') + SharedAiModelsDefaults.URL_PATH)
                    .get()
                    .build()
                httpClient.newCall(request).execute().use { resp ->
                    if (resp.isSuccessful) resp.body?.string() else null
                }
            }.getOrNull()
        } ?: return@withLock false
        val parsed = parseManifest(raw) ?: return@withLock false
        config = parsed
        prefs.edit().putString(KEY_JSON, raw).putLong(KEY_FETCHED_AT, now).apply()
        true
    }

    /** The stored manifest if it parses and is not older than the built-in snapshot. */
    private fun loadStored(): AiModelsConfig {
        val snapshot = SharedAiModelsDefaults.snapshot
        val stored = prefs.getString(KEY_JSON, null)?.let(::parseManifest) ?: return snapshot
        return if (stored.version >= snapshot.version) stored else snapshot
    }
}
