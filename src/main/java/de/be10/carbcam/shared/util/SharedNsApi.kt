package de.be10.carbcam.shared.util

/**
 * Pure-Kotlin-Helfer fuer die Nightscout-API: Versions-Normalisierung,
 * Token-Erkennung, URL-Aufbau, JWT-Ablaufpruefung und v3-Query-Builder.
 */
object SharedNsApi {

    const val V1 = "v1"
    const val V3 = "v3"

    /** Collection-Namen der Nightscout-API. */
    const val COLL_TREATMENTS = "treatments"
    const val COLL_PROFILE = "profile"
    const val COLL_FOOD = "food"
    const val COLL_ENTRIES = "entries"

    /** Einzige unterstuetzte API-Version neben v1. Alles Unbekannte/leer → v1. */
    fun normalizeVersion(raw: String?): String = if (raw == V3) V3 else V1

    fun isV3(version: String?): Boolean = version == V3

    /**
     * NS-Access-Token-Format: "<Name>-<16 Hex-Zeichen>". Reine String-Pruefung.
     */
    fun looksLikeNsToken(value: String): Boolean =
        TOKEN_RE.matches(value.trim())

    /**
     * Anchored match: any non-whitespace name, which may itself contain hyphens, then exactly 16
     * lowercase hex digits. Uppercase hex does not match.
     */
    private val TOKEN_RE = Regex("^\\S+-[0-9a-f]{16}$")

    /**
     * Removes every trailing slash, so joined paths never get a double slash.
     */
    private fun cleanBase(baseUrl: String): String = baseUrl.trimEnd('/')

    // --- URLs (alles aus EINEM Ort gebaut) ---

    fun authRequestUrl(baseUrl: String, accessToken: String): String =
        "${cleanBase(baseUrl)}/api/v2/authorization/request/$accessToken"

    fun v3CollectionUrl(baseUrl: String, collection: String): String =
        "${cleanBase(baseUrl)}/api/v3/$collection"

    fun v3DocUrl(baseUrl: String, collection: String, identifier: String): String =
        "${cleanBase(baseUrl)}/api/v3/$collection/$identifier"

    fun v3StatusUrl(baseUrl: String): String = "${cleanBase(baseUrl)}/api/v3/status"

    // --- Auth-Policy ---

    /**
     * true wenn das JWT fehlt, kein gueltiges exp hat oder nahe/nach Ablauf
     * ist (Safety-Margin [marginSec]).
     */
    fun jwtNeedsRefresh(
        jwt: String?,
        expEpochSec: Long?,
        nowMs: Long,
        marginSec: Long = 300L,
    ): Boolean {
        if (jwt.isNullOrBlank()) return true
        // A missing, zero or negative exp is treated as expired.
        if (expEpochSec == null || expEpochSec <= 0L) return true
        // nowMs is truncated to seconds. With exp 1000 and the default margin of 300, refresh
        // starts at 700 s.
        return (nowMs / 1000L) + marginSec >= expEpochSec
    }

    // --- Query ---

    /**
     * v3 Search-Query aus absteigender Sortierung, Limit, Feldauswahl und
     * zusaetzlichen Filtern ([filters] als key=value), mit "&" verbunden.
     */
    fun v3SearchQuery(
        sortDescField: String? = "date",
        limit: Int? = null,
        fields: String? = null,
        filters: List<Pair<String, String>> = emptyList(),
    ): String = buildList {
        // The escaped dollar yields the literal parameter sort$desc. Pass null to omit sorting.
        if (sortDescField != null) add("sort\$desc=$sortDescField")
        if (limit != null) add("limit=$limit")
        if (fields != null) add("fields=$fields")
        // Filters are appended verbatim, in list order. Example: limit 10 and fields _id give
        // "sort$desc=date&limit=10&fields=_id"; with everything null or empty the result is an
        // empty string.
        for ((k, v) in filters) add("$k=$v")
    }.joinToString("&")
}
