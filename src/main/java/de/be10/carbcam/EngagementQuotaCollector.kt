package de.be10.carbcam

import android.content.SharedPreferences
import de.be10.carbcam.shared.api.SubscriptionInfo
import kotlinx.coroutines.flow.FlowCollector

/**
 * Spiegelt das Kontingent aus dem aktuellen Abo-Status in SharedPreferences.
 */
internal class EngagementQuotaCollector(private val prefs: SharedPreferences) : FlowCollector<SubscriptionInfo> {
    override suspend fun emit(value: SubscriptionInfo) {
        // Ohne Periodenende nichts in die Prefs schreiben.
        if (value.current_period_end.isNullOrEmpty()) return
        // All four keys go through one editor, so they are applied together; apply() writes to
        // disk asynchronously.
        prefs.edit()
            .putInt("engagement_quota_remaining", value.remaining)
            .putInt("engagement_quota_limit", value.limit)
            .putString("engagement_quota_period_end", value.current_period_end)
            .putBoolean("engagement_quota_is_sub", value.isPaidSubscription())
            .apply()
    }
}
