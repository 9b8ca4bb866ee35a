package de.be10.carbcam.shared.util

/**
 * Pure settings predicates and input parsers, plus the default values of
 * all persisted settings.
 */
object SharedSettingsLogic {

    /** Default values for all persisted settings on a fresh install. */
    object Defaults {
        const val USE_NIGHTSCOUT: Boolean = true
        const val SAVE_CARBS_TO_NS: Boolean = false
        const val LANG: String = "de"
        const val NS_UNITS: String = "mg"
        const val NS_UNITS_OVERRIDE: Boolean = false
        const val FEEDBACK_EMAIL: String = "support@mealapp.example"
        const val FB_REPLY_EMAIL: String = ""

        /** Former feedback addresses; stored values matching one of these
         *  are migrated back to [FEEDBACK_EMAIL]. */
        val LEGACY_FEEDBACK_EMAILS: Set<String> = setOf(
            "app@ns.nshost.example",
            "support@ns.nshost.example",
        )

        const val BG_ANALYSIS_ENABLED: Boolean = true
        const val BG_CACHE_SERVER: Boolean = true

        const val BETA_OK: Boolean = false

        // BG-quality thresholds (mg/dL).
        const val BG_QUALITY_GOOD_HIGH: Int = 200
        const val BG_QUALITY_OK_HIGH: Int = 280
        const val BG_QUALITY_GOOD_LOW: Int = 70
        const val BG_QUALITY_OK_LOW: Int = 60

        const val NS_API_VERSION: String = "v1"         // Nightscout API version
        const val NS_ACCESS_TOKEN: String = ""         // access token used with API v3

        const val API_SECRET: String = ""              // NS API secret value
        const val NS_URL: String = ""                  // Full Nightscout URL
        const val SUBDOMAIN: String = ""               // hosted-provider subdomain

        const val MEAL_REMINDER_ENABLED: Boolean = false

        const val ENGAGEMENT_REMINDER_ENABLED: Boolean = true

        const val BOLUS_REMINDER_ENABLED: Boolean = false

        const val MEALTIME_QUESTION_REMINDER_ENABLED: Boolean = true

        const val SHOW_AI_ANALYSIS_INFO: Boolean = true

        const val SHOW_SCAN_TIPS: Boolean = true

        const val AB_COMPARE_ENABLED: Boolean = true

        const val SAVE_LOCATION: Boolean = true
        const val SAVE_TO_GALLERY: Boolean = true
        const val AI_API_KEY: String = ""
        const val AI_PROVIDER: String = "auto"

        /** Empty = no model override. */
        const val AI_MODEL: String = ""
        const val PRO_ANALYSE: Boolean = true

        const val ONBOARDING_DONE: Boolean = false

        const val LOCAL_INSTALL_TOKEN: String = ""

        // Most recently computed install id.
        const val LAST_KNOWN_INSTALL_ID: String = ""

        const val SIMILARITY_THRESHOLD = 0.5f
        const val KI_CALIBRATION = 0.75f

        /** Daily macro goals. 0 = "no target set". */
        const val DAILY_KH_GOAL: Int = 0
        const val DAILY_KCAL_GOAL: Int = 0
        const val DAILY_FAT_GOAL: Int = 0
        const val DAILY_PROTEIN_GOAL: Int = 0

        const val THEME = "dark"
        const val TAB_BOTTOM = true

        const val USE_TENBE: Boolean = true

        const val NS_SETUP_SHOWN: Boolean = false
    }

    /** Configured when Nightscout is off, or on with a usable URL and API secret. */
    fun isConfigured(useNightscout: Boolean, nsUrl: String, apiSecret: String): Boolean {
        if (!useNightscout) return true
        // Only an "http" prefix is checked, so both http and https URLs pass here, while the
        // strict variants below demand https.
        return nsUrl.isNotBlank() && nsUrl.startsWith("http") && apiSecret.isNotBlank()
    }

    /** Strict check: `https://` scheme, non-blank host of at least 4 chars
     *  that doesn't start with `.`, and a non-blank API secret. */
    fun isNsConfiguredStrict(effectiveUrl: String, apiSecret: String): Boolean {
        if (!effectiveUrl.startsWith("https://")) return false
        val host = effectiveUrl.substringAfter("://").substringBefore("/")
        if (host.isBlank() || host.startsWith(".") || host.length < 4) return false
        return apiSecret.isNotBlank()
    }

    fun isNsConfiguredStrictForVersion(
        effectiveUrl: String,
        apiSecret: String,
        apiVersion: String,
        accessToken: String,
    ): Boolean {
        if (!effectiveUrl.startsWith("https://")) return false
        val host = effectiveUrl.substringAfter("://").substringBefore("/")
        if (host.isBlank() || host.startsWith(".") || host.length < 4) return false
        // v3 needs an access token, otherwise the API secret is required.
        if (SharedNsApi.isV3(apiVersion)) {
            // With v3 the API secret is not looked at, so a v3 setup that has only a secret is not
            // configured.
            return accessToken.isNotBlank()
        }
        return apiSecret.isNotBlank()
    }

    /** Derives the install id:
     *  - nsUrl non-blank → SharedInstallId.fromNsUrl
     *  - otherwise localInstallToken non-blank → SharedInstallId.fromLocalToken
     *  - otherwise "anon" */
    fun computeInstallId(
        useNightscout: Boolean,
        nsUrl: String,
        localInstallToken: String,
    ): String = when {
        // A non-blank URL wins over the local token. The token only matters when no URL is stored.
        nsUrl.isNotBlank() -> SharedInstallId.fromNsUrl(nsUrl)
        localInstallToken.isNotBlank() ->
            SharedInstallId.fromLocalToken(localInstallToken)
        else -> "anon"
    }

    /** How long typing has to pause before typed Nightscout credentials are checked. */
    const val CREDENTIAL_DEBOUNCE_MS = 1_200L

    suspend fun awaitCarbcamNightscoutCredentialDebounce() = kotlinx.coroutines.delay(CREDENTIAL_DEBOUNCE_MS)

    /** Whether the offline queue should be drained now. */
    fun shouldDrainOfflineQueue(
        useNightscout: Boolean,
        nsUrl: String,
        apiSecret: String,
    ): Boolean = useNightscout && isNsReady(nsUrl, apiSecret)

    /** Basic non-empty + scheme probe of the Nightscout settings. */
    fun isNsReady(nsUrl: String, apiSecret: String): Boolean =
        nsUrl.isNotBlank() &&
            nsUrl.startsWith("http") &&
            apiSecret.isNotBlank()

    /** Maps any stored units string to "mmol" or "mg". */
    fun normalizeNsUnits(raw: String): String {
        // This is a substring match, so "mmol/L", "MMOL" and "mmol/l" all map to "mmol". Anything
        // else, empty included, becomes "mg".
        val lower = raw.lowercase()
        return if (lower.contains("mmol")) "mmol" else "mg"
    }
    /** Subdomain part of [splitTenbeSubdomainAndPort]. */
    fun sanitizeTenbeSubdomain(raw: String): String =
        splitTenbeSubdomainAndPort(raw).subdomain

    /** Splits pasted input into (subdomain, port): strips scheme, `www.`,
     *  trailing slashes, a numeric port and the known provider domain suffixes.
     *  The subdomain is lowercased; the port is numeric-only or empty. */
    fun splitTenbeSubdomainAndPort(raw: String): TenbeSubdomainParts {
        var s = raw.trim().lowercase()
        // 1. drop trailing slashes, strip known scheme + any 'www.' prefix
        while (s.endsWith("/")) s = s.dropLast(1)
        for (scheme in listOf("https://", "http://", "www.")) {
            if (s.startsWith(scheme)) s = s.substring(scheme.length)
        }
        // 2. extract port: digits right after the first ':'
        var port = ""
        // Only the first ':' is considered. For example, "abc:1337" gives ("abc", "1337").
        val colonIdx = s.indexOf(':')
        if (colonIdx >= 0) {
            val afterColon = s.substring(colonIdx + 1)
            val digits = afterColon.takeWhile { it.isDigit() }
            // A ':' with no digits after it stays in the subdomain unchanged.
            if (digits.isNotEmpty()) {
                port = digits
                // Only ":digits" is removed, so "abc:1337/x" leaves "abc/x" and any path after the
                // port stays in s.
                s = s.substring(0, colonIdx) + afterColon.substring(digits.length)
            }
        }
        // 3. drop trailing slash that may have survived the port-strip
        while (s.endsWith("/")) s = s.dropLast(1)
        // 4. strip known provider domain suffixes (most-specific first)
        for (suffix in listOf(
            ".ns.nshost.example", ".ns.nshost-com.example", ".ns.nshost-net.example",
            ".nsnshost.example", ".nsnshost-com.example",
            ".nshost.example", ".nshost-com.example", ".nshost-net.example",
        )) {
            // Only the first matching suffix is removed. Each longer suffix sits before the
            // shorter one it ends with, otherwise a leftover "ns" label would remain on the
            // subdomain.
            if (s.endsWith(suffix)) {
                s = s.substring(0, s.length - suffix.length); break
            }
        }
        // 5. drop trailing slash again (in case stripped suffix left one)
        while (s.endsWith("/")) s = s.dropLast(1)
        // Foreign hosts can still contain "." or "/" here. looksLikeForeignDomainForTenbe relies
        // on that ".".
        return TenbeSubdomainParts(subdomain = s.trim(), port = port)
    }

    /** Builds the provider URL for a subdomain; an all-digit port is appended. */
    fun buildTenbeUrl(subdomain: String, port: String): String {
        val sub = subdomain.trim().lowercase()
        // A blank subdomain gives "" rather than a URL with an empty first label.
        if (sub.isEmpty()) return ""
        val base = "https://$sub.ns.nshost.example"
        val p = port.trim()
        // Only include port if it's non-empty and numeric
        return if (p.isNotEmpty() && p.all { it.isDigit() }) "$base:$p" else base
    }

    /** Detects input that looks like a foreign (self-hosted) domain rather
     *  than a bare provider subdomain: it doesn't mention the provider and
     *  a "." remains after stripping scheme, port and known suffixes. */
    fun looksLikeForeignDomainForTenbe(raw: String): Boolean {
        val s = raw.trim().lowercase()
        // Empty input is not treated as foreign.
        if (s.isEmpty()) return false
        // Provider hosts are detected by the "nshost" needle anywhere.
        if ("nshost" in s) return false
        // After scheme/port strip, if a "." remains in the host part,
        // we have a foreign domain shape rather than a clean subdomain.
        val parts = splitTenbeSubdomainAndPort(raw)  // strips protocol/port/whitespace
        // For example, "mysite.example.org" keeps its dots after stripping and counts as foreign,
        // while "abc" does not.
        return "." in parts.subdomain
    }

    /** Converts foreign-domain input to a self-hosted NS URL. Prepends
     *  `https://` when input has no http(s) scheme and uses
     *  [sanitizeFullNsUrl]; falls back to the prefixed input when that
     *  returns empty.
     *
     *  Returns empty string for empty input.
     */
    fun foreignInputToSelfHostedUrl(raw: String): String {
        val t = raw.trim()
        if (t.isEmpty()) return ""
        val withScheme =
            if (t.startsWith("http://") || t.startsWith("https://")) t
            else "https://$t"
        val clean = sanitizeFullNsUrl(withScheme)
        // A rejected input still yields a non-empty result: the scheme-prefixed text as typed.
        return clean.ifEmpty { withScheme }
    }

    /** Normalises a full Nightscout URL to `https://…`; returns "" for empty
     *  or malformed input (spaces, more than one ':' in the host, repeated
     *  provider host). */
    fun sanitizeFullNsUrl(raw: String): String {
        val t = raw.trim()
        if (t.isEmpty()) return ""
        var s = t
        val schemeIdx = s.indexOf("://")
        // schemeIdx > 0 skips a leading "://". Without a scheme the whole string is lowercased,
        // path included.
        s = if (schemeIdx > 0) {
            // lowercase the scheme only
            s.substring(0, schemeIdx).lowercase() + s.substring(schemeIdx)
        } else s.lowercase()
        // strip duplicate scheme prefixes that slip past a user
        var changed = true
        while (changed) {
            changed = false
            for (bad in listOf("https://", "http://")) {
                if (s.startsWith(bad)) { s = s.substring(bad.length); changed = true }
            }
        }
        if (s.isEmpty()) return ""
        val slashIdx = s.indexOf('/')
        val host = if (slashIdx >= 0) s.substring(0, slashIdx) else s
        // The space check covers the whole string, path included, not just the host.
        if (s.contains(' ')) return ""
        // At most one ':' allowed in the host part
        val pre = host.split(":")
        // For example, "a:1:2" splits into three parts and is rejected, while "a:443" passes.
        if (pre.size > 2) return ""
        // reject if the provider host appears more than once
        if (host.countOccurrences(".ns.nshost") > 1) return ""
        // Drop trailing slashes.
        while (s.endsWith("/")) s = s.dropLast(1)
        return if (s.isEmpty()) "" else "https://$s"
    }

    private fun String.countOccurrences(needle: String): Int {
        // An empty needle returns 0 up front, because indexOf("") matches at idx and idx += 0
        // would loop forever.
        if (needle.isEmpty()) return 0
        var idx = 0; var n = 0
        while (true) {
            idx = indexOf(needle, idx)
            if (idx < 0) break
            // This counts non-overlapping matches, since the search resumes after the end of each
            // match.
            n++; idx += needle.length
        }
        return n
    }
}
