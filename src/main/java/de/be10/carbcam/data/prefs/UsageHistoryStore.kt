/*
 * Keeps the usage history in a StateFlow that is loaded once from preferences when the store is
 * built. Each record call appends a capped event, writes the whole list as JSON and then publishes
 * it to collectors.
 */
package de.be10.carbcam.data.prefs

import android.content.Context
import de.be10.carbcam.shared.util.SharedSettingsKeys
import de.be10.carbcam.shared.util.SharedUsageEvent
import de.be10.carbcam.shared.util.SharedUsageHistoryLogic
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Local history of the AI calls, newest first and capped at
 * [SharedUsageHistoryLogic.MAX_EVENTS], stored as JSON in the preferences file "carbcam_usage".
 */
class UsageHistoryStore(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences("carbcam_usage", Context.MODE_PRIVATE)
    private val serializer = ListSerializer(SharedUsageEvent.serializer())
    /**
     * load() runs during construction, so prefs and serializer must be declared above this line.
     */
    private val state = MutableStateFlow(load())

    val events: Flow<List<SharedUsageEvent>> = state.asStateFlow()

    /** Records one call; [provider] is normalized for display. */
    @Synchronized
    fun record(type: UsageType, provider: String?, byok: Boolean, timestampMs: Long = System.currentTimeMillis()) {
        val event = SharedUsageEvent(
            timestampMs = timestampMs,
            provider = SharedUsageHistoryLogic.normalizeProvider(provider) ?: "-",
            type = type.wire,
            byok = byok,
        )
        val next = SharedUsageHistoryLogic.appendCapped(state.value, event)
        // apply() writes asynchronously. @Synchronized keeps the read of state.value, this write
        // and the publish together, so concurrent calls cannot drop events.
        prefs.edit().putString(SharedSettingsKeys.USAGE_EVENTS_JSON, json.encodeToString(serializer, next)).apply()
        state.value = next
    }

    private fun load(): List<SharedUsageEvent> {
        val raw = prefs.getString(SharedSettingsKeys.USAGE_EVENTS_JSON, null) ?: return emptyList()
        // Corrupt or incompatible stored JSON becomes an empty history, which the next record then
        // overwrites.
        return runCatching { json.decodeFromString(serializer, raw) }.getOrDefault(emptyList())
    }

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}
