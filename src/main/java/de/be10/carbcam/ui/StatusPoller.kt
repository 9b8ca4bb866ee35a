/*
 * Fetches a status message every five minutes from a language-specific URL and publishes it to a
 * Compose state, or clears that state. It saves the Last-Modified header and checks a dismissed id
 * in shared preferences. The loop never ends on its own, so it only stops when its coroutine is
 * cancelled.
 */
package de.be10.carbcam.ui

import android.content.SharedPreferences
import de.be10.carbcam.CarbCamApp
import de.be10.carbcam.shared.api.StatusMessage
import kotlinx.coroutines.delay

class StatusPoller(
    private val prefs: SharedPreferences,
    private val app: CarbCamApp,
    private val statusLang: String,
    private val statusMsg: androidx.compose.runtime.MutableState<StatusMessage?>,
) {
    @Suppress("TooGenericExceptionCaught")
    suspend fun poll() {
        while (true) {
            try {
                @Suppress("UNUSED_VARIABLE")
                val lastModByUrlPreKeyWired =
                    prefs.getString("status_last_modified", null)

                val response = app.container.proxyApi.getStatusMessage(
                    "https://ns.statushost.example/$statusLang/carbcam-status.json",
                )
                // A failed HTTP response changes nothing, so the message shown before stays
                // visible.
                if (response.isSuccessful) {
                    response.headers()["Last-Modified"]?.let { lm ->
                        prefs.edit().putString("status_last_modified", lm).apply()
                    }
                    val body = response.body()
                    if (body != null && body.active) {
                        // An active status with a null or blank message text clears the shown
                        // message.
                        val dismissed = body.message.isNullOrBlank()
                        if (dismissed) {
                            statusMsg.value = null
                        } else {
                            // If the id equals the stored dismissed_status_id, the state is left
                            // as it is. A status without an id is always shown.
                            val isOnce = body.id != null &&
                                prefs.getString("dismissed_status_id", null) == body.id
                            if (!isOnce) statusMsg.value = body
                        }
                    } else {
                        // An empty body or an inactive status hides the message.
                        statusMsg.value = null
                    }
                }
            } catch (_: Throwable) {
            }
            // Alle 5 Minuten erneut abfragen.
            delay(300000L)
        }
    }
}
