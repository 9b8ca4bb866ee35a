package de.be10.carbcam.shared.util

/**
 * Map raw server/network error text to a calm, user-facing message.
 */
object SharedServerError {
    fun userMessage(httpCode: Int, rawBody: String): String {
        val b = rawBody.lowercase()
        // Missing-key bodies also mention "_key" or "api_key", so they must be matched before the
        // generic key check below.
        if (b.contains("_key not configured") ||
            (b.contains("no_") && b.contains("_key"))
        ) return SharedI18n.errProviderKeyRequired
        // The empty-header text contains "api-key", so this check has to stay above the
        // invalid-key branch.
        if (b.contains("byok_invalid") ||
            b.contains("api-key header sent but empty")
        ) return SharedI18n.errApiKeyEmpty
        if (b.contains("curl error") ||
            (httpCode == 502 && b.contains("provider"))
        ) return SharedI18n.errProviderUnreachable
        // Any remaining key mention wins over the status code, so a 401 or 429 body with key text
        // reads as an invalid key.
        if (b.contains("api-key") || b.contains("api_key") || b.contains("apikey")) {
            return SharedI18n.errApiKeyInvalid
        }
        if (httpCode == 429 || b.contains("quota") || b.contains("rate limit") ||
            b.contains("rate_limit") || b.contains("too many requests")
        ) return SharedI18n.quotaExhausted
        if (httpCode == 401 || httpCode == 403) return SharedI18n.errUnauthorized
        if (httpCode == 413 || b.contains("payload too large")) {
            return SharedI18n.errPayloadTooLarge
        }
        // Status 0 is treated as a server fault, the same as any 5xx.
        if (httpCode in 500..599 || httpCode == 0) return SharedI18n.errServerBusy
        return SharedI18n.errGenericServer
    }

    /**
     * Human-readable message for a raw exception-message string coming from
     * the NS-site / NS extension layer.
     * Parses a bare `HTTP 404` style fragment and maps it to a tailored NS
     * message; anything else yields the generic server message.
     */
    fun nsFriendlyMessage(rawMessage: String?): String {
        val raw = rawMessage?.trim().orEmpty()
        // Empty or null input reads as the server being down here. friendlyMessage returns the
        // generic message instead.
        if (raw.isEmpty()) return SharedI18n.nsErrServerDown
        val lower = raw.lowercase()

        // Network error (same branch friendlyMessage applies), checked BEFORE
        // the HTTP code so network failures take precedence.
        val netKw = listOf(
            "unable to resolve host", "failed to connect",
            "connection refused", "connection reset",
            "timeout", "timed out", "network is unreachable",
            "no address associated", "unknownhost", "sockettimeout",
            "the internet connection appears to be offline",
            "could not connect to the server",
            "网络", "offline"
        )
        // Network keywords are checked before the status code, so "timeout after HTTP 500" reports
        // a network error.
        if (netKw.any { lower.contains(it) }) return SharedI18n.errNetwork

        // NS HTTP fragment ("http 404" / "http 401" etc.)
        val httpRegex = Regex("http[\\s/]*?(\\d{3})", RegexOption.IGNORE_CASE)
        // No match yields 0, which falls through to the generic message. "HTTP 404: Not Found"
        // gives 404.
        val code = httpRegex.find(raw)?.groupValues?.getOrNull(1)?.toIntOrNull() ?: 0
        return when {
            code == 404 -> SharedI18n.nsErrUrlNotFound
            code == 401 || code == 403 -> SharedI18n.nsErrInvalidPassword
            code == 402 -> SharedI18n.nsErrNotPaid
            code in 500..599 -> SharedI18n.nsErrServerDown
            else -> SharedI18n.errGenericServer
        }
    }

    /**
     * Map an UPSTREAM-provider failure on the BYOK path to a calm user
     * message, keyed on the UPSTREAM status + message — never the proxy's own
     * HTTP status.
     *
     * Matching is case-insensitive. Anything unrecognised surfaces the
     * upstream's own [upstreamMessage] so the failure is never swallowed.
     */
    fun byokUpstreamUserMessage(upstreamStatus: Int, upstreamMessage: String?): String {
        val msg = (upstreamMessage ?: "").lowercase()
        val upMsgHit = listOf("overload", "overloaded", "high demand", "capacity",
            "currently unavailable", "busy", "try again later")
        // Overload is checked first, so a 503 whose text mentions auth still maps to the retry
        // message.
        if (upstreamStatus == 503 || upMsgHit.any { msg.contains(it) }) {
            return SharedI18n.aiOverloadedRetry
        }
        val upRateHit = listOf("rate limit", "rate_limit", "too many requests",
            "quota")
        if (upstreamStatus == 429 || upRateHit.any { msg.contains(it) }) {
            return SharedI18n.aiRateLimitRetry
        }
        val upAuthHit = listOf("api key", "api_key", "apikey", "auth",
            "invalid_api_key", "unauthorized")
        if (upstreamStatus == 401 || upstreamStatus == 403 || upAuthHit.any { msg.contains(it) }) {
            return SharedI18n.aiAuthFail
        }
        val upUnavailHit = listOf("no longer available", "not available to new",
            "is not available", "not found", "does not exist", "deprecated",
            "no longer supported", "has been retired", "model not found",
            "unknown model")
        if (upstreamStatus == 404 || upUnavailHit.any { msg.contains(it) }) {
            return SharedI18n.aiModelUnavailable
        }
        // Passes the upstream message in its original case. A null message becomes empty.
        return SharedI18n.errorByokUpstream(upstreamMessage.orEmpty())
    }

    /** Human-readable message for a raw exception-message string. */
    fun friendlyMessage(rawMessage: String?): String {
        val raw = rawMessage?.trim().orEmpty()
        if (raw.isEmpty()) return SharedI18n.errGenericServer
        val lower = raw.lowercase()
        // Network error keywords — common across providers (Android
        // UnknownHost / ConnectException / SocketTimeout etc.)
        val netKw = listOf(
            "unable to resolve host", "failed to connect",
            "connection refused", "connection reset",
            "timeout", "timed out", "network is unreachable",
            "no address associated", "unknownhost", "sockettimeout",
            "the internet connection appears to be offline",
            "could not connect to the server",
            "网络", "offline"
        )
        if (netKw.any { lower.contains(it) }) return SharedI18n.errNetwork
        val httpRegex = Regex("http[\\s/]*?(\\d{3})", RegexOption.IGNORE_CASE)
        val code = httpRegex.find(raw)?.groupValues?.getOrNull(1)?.toIntOrNull() ?: 0
        // Without a status code, only key, quota or rate-limit text is worth handing to
        // userMessage. Everything else gets the generic message.
        if (code == 0 && !lower.contains("api_key") && !lower.contains("api-key") &&
            !lower.contains("quota") && !lower.contains("rate limit")
        ) {
            return SharedI18n.errGenericServer
        }
        return userMessage(code, raw)
    }
}
