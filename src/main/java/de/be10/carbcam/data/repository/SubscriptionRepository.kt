package de.be10.carbcam.data.repository

import de.be10.carbcam.data.api.CarbCamProxyApi
import de.be10.carbcam.data.prefs.SettingsStore
import de.be10.carbcam.shared.api.CheckoutRequestBody
import de.be10.carbcam.shared.api.CheckoutResponse
import de.be10.carbcam.shared.api.PurchaseEntry
import de.be10.carbcam.shared.api.QuotaExceededError
import de.be10.carbcam.shared.api.SubscriptionHeaderSnapshot
import de.be10.carbcam.shared.api.SubscriptionInfo
import de.be10.carbcam.shared.api.SubscriptionStatusResponse
import de.be10.carbcam.shared.api.TopupConfigResponse
import de.be10.carbcam.shared.api.normalizeServerPlan
import de.be10.carbcam.shared.util.SharedInstallIdMigration
import de.be10.carbcam.util.AppVersion
import de.be10.carbcam.util.InstallId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * Verantwortlichkeit:
 *   Aktualisiert den Subscription-Status (Plan, Used, Remaining) ueber den
 *   Server-Endpunkt `carbcam-feedback-status.html`, parst die Antwort in
 *   [SubscriptionInfo] und emittiert dieses via [subscription] StateFlow.
 *   Bietet auch [fetchPackConfig] fuer die Server-seitige Topup-Konfiguration sowie
 *   [optimisticIncrementUsed] um die Counter sofort anzuheben
 *   bis der naechste Status-Refresh eintrifft.
 *
 * @param settingsStore Gemeinsamer Settings-Store (Quelle der install_id).
 * @param proxyApi Retrofit-API fuer den Server.
 * @param logRepository Logger-Repository, nullable.
 */
class SubscriptionRepository(
    private val settingsStore: SettingsStore,
    private val proxyApi: CarbCamProxyApi,
    private val logRepository: LogRepository? = null,
    /**
     * AI-Modelle-Repo. Wird NUR in [refreshStatus] konsultiert: wenn der Server
     * in seiner Status-Antwort einen `ai_models_version`-Wert liefert,
     * der groesser als unsere gecachte Manifest-Version ist, wird ein
     * "force refresh" des Manifests ausgeloest.
     * Optional, damit Tests/Previews den Repo nicht mitziehen muessen.
     */
    private val aiModelsRepository: AiModelsRepository? = null,
) {
    companion object {

        /** Maximale Laenge von rohem Response-Body in Logs. */
        private const val MAX_LOG_BODY = 500

        /** Gemeinsamer JSON-Decoder (`ignoreUnknownKeys` fuer Server-Erweiterungen). */
        private val json = Json {
            // isLenient accepts loosely formatted JSON. With coerceInputValues, null or unknown
            // enum values for non-null fields with defaults are replaced by the default instead of
            // failing.
            ignoreUnknownKeys = true
            isLenient = true
            coerceInputValues = true
        }

        private const val STATUS_URL = "https://ns.vendor.example/de/carbcam-feedback-status.html"
        private const val PURCHASES_URL = "https://ns.vendor.example/de/carbcam-purchases.html"
        private const val PRECHECK_URL = "https://ns.vendor.example/de/carbcam-check.html"
        private const val UPDATE_INSTALL_URL = "https://ns.vendor.example/de/carbcam-update-install.html"
        /** Stripe checkout (subscription pack, credit top-up) and customer-portal links. */
        private const val CHECKOUT_URL = "https://ns.vendor.example/de/carbcam-checkout.html"
        private const val TOKEN = "YOUR_FEEDBACK_TOKEN"
        /** Basis-URL fuer das AI-Modelle-Manifest. */
        private const val AI_MODELS_BASE_URL = "https://ns.vendor.example"
    }

    /**
     * Holds default values until the first refresh or header snapshot.
     */
    private val _subscription = MutableStateFlow(SubscriptionInfo())

    /**
     * Live-Flow fuer Subscription-Info. Emittiert neue Werte nach `refreshStatus`,
     * `applyHeaderSnapshot` oder `optimisticIncrementUsed`.
     */
    val subscription: StateFlow<SubscriptionInfo> = _subscription.asStateFlow()

    /**
     * Optimistic-lock-Zeitstempel: nach einem optimistischen +1 wird verhindert,
     * dass ein direkt danach eintreffender Server-Stand den frischen Wert
     * ueberschreibt, wenn der Server-Response den increment noch nicht enthaelt
     * (`used_srv < used_local`). Aufgehoben sobald Server-`used` mindestens
     * lokales `used` erreicht, oder nach `OPTIMISTIC_GRACE_MS` Ablaufzeit.
     */
    @Volatile
    private var lastOptimisticAtMs: Long = 0L

    /** Zeit in ms bis Server-Werte wieder ungeschuetzt uebernommen werden. */
    private val OPTIMISTIC_GRACE_MS = 120_000L

    /**
     * Hilfs-Prueft ob wir innerhalb des locked Grace-Fensters sind (optimistisches used).
     */
    private fun inOptimisticGrace(): Boolean =
        lastOptimisticAtMs > 0L &&
            System.currentTimeMillis() - lastOptimisticAtMs < OPTIMISTIC_GRACE_MS

    /**
     * Wirft eine neue [SubscriptionInfo] ein, aber erhaelt die optimistischen
     * Counter wenn noch in der Grace-Phase gearbeitet wird.
     */
    private fun protectCountersDuringGrace(
        cur: SubscriptionInfo,
        incoming: SubscriptionInfo,
    ): SubscriptionInfo {
        // Outside the grace window, or when no optimistic increment happened (timestamp 0), the
        // server value always wins completely.
        if (!inOptimisticGrace()) return incoming
        // Server hat das lokale used eingeholt → Grace beenden, Server-Werte uebernehmen
        if (incoming.used >= cur.used) {
            lastOptimisticAtMs = 0L
            return incoming
        }
        // Only the usage counters come from the local state. Plan, status, limits and period
        // fields still come from the incoming value, so a lagging response can still change the
        // plan.
        return incoming.copy(
            used = cur.used,
            remaining = cur.remaining,
            bonus_credits = cur.bonus_credits,
            tenbe_addon_used = cur.tenbe_addon_used,
            tenbe_addon_remaining = cur.tenbe_addon_remaining,
            total_scans = cur.total_scans,
        )
    }

    /**
     * Erhoeht lokale Counter sofort bis das
     * naechste Status-Refresh eintrifft. Aktualisiert sowohl `used` als auch
     * `remaining`.
     */
    fun optimisticIncrementUsed() {
        // The update lambda cannot return extra results, so this flag carries out whether an
        // increment happened. It decides whether the grace timestamp is set.
        var didIncrement = false
        _subscription.update { current ->
            // Ohne bekanntes Limit nichts hochzaehlen.
            if (current.limit <= 0 && current.base_limit <= 0) return@update current
            didIncrement = true
            // Bonus-Verbrauch mitdenken. Liegt das neue used ueber der Basis-Grenze
            // (base_limit > 0), wandert dieses Inkrement aus dem Bonus-Topf raus.
            // Wenn kein base_limit bekannt ist (base_limit == 0), leiten wir es aus
            // limit - bonus ab — heisst: wir nehmen an, der Bonus wird NUR nach dem Basis-Teil
            // verbraucht.
            // Addon: Wenn has_tenbe_addon, inkrementieren wir zusaetzlich den
            // tenbe_addon_used-Counter und ziehen tenbe_addon_remaining mit,
            // solange dieser noch >0 ist.
            val newTenbeUsed: Int
            val newTenbeRemaining: Int
            if (current.has_tenbe_addon) {
                newTenbeUsed = current.tenbe_addon_used + 1
                // The addon remaining counter only decreases while positive. Addon used still
                // rises every time has_tenbe_addon is set.
                newTenbeRemaining = if (current.tenbe_addon_remaining > 0) (current.tenbe_addon_remaining - 1).coerceAtLeast(0)
                else current.tenbe_addon_remaining
            } else {
                newTenbeUsed = current.tenbe_addon_used
                newTenbeRemaining = current.tenbe_addon_remaining
            }
            val newUsed = current.used + 1
            // Derived base part when base_limit is unknown. For example, limit 60, bonus_credits
            // 10, base_limit 0 gives 50, so going from used 50 to 51 takes one bonus credit,
            // leaving 9.
            val basePartLimit = if (current.base_limit > 0) current.base_limit
                                else (current.limit - current.bonus_credits).coerceAtLeast(0)
            // Bonus only shrinks once the new used exceeds the base part and some bonus is left.
            // It never goes below 0.
            val newBonus = if (current.bonus_credits > 0 && newUsed > basePartLimit) {
                (current.bonus_credits - 1).coerceAtLeast(0)
            } else {
                current.bonus_credits
            }
            current.copy(
                used = newUsed,
                remaining = (current.remaining - 1).coerceAtLeast(0),
                bonus_credits = newBonus,
                tenbe_addon_used = newTenbeUsed,
                tenbe_addon_remaining = newTenbeRemaining,
                // Gesamtzahl der Scans bei jedem Inkrement hochzaehlen; der
                // naechste Server-Refresh liefert den massgeblichen Wert.
                total_scans = current.total_scans + 1,
            )
        }
        // Nur protokollieren wenn tatsächlich inkrementiert wurde.
        if (didIncrement) {
            // The grace window starts only after a real increment. Each further increment pushes
            // it out another OPTIMISTIC_GRACE_MS from now.
            lastOptimisticAtMs = System.currentTimeMillis()
            logRepository?.info(
                "Subscription: optimistic +1",
                "used=${_subscription.value.used}/${_subscription.value.limit} " +
                    "total=${_subscription.value.total_scans} " +
                    "tenbe=${_subscription.value.tenbe_addon_used}/${_subscription.value.tenbe_addon_limit}",
            )
        }
    }

    /**
     * Topup-Config abrufen (Server-seitige Live-Werte).
     * Return `null` bei Fehler oder nicht erfolgreicher Antwort.
     */
    suspend fun fetchPackConfig(): TopupConfigResponse? = runCatching {
        val version = AppVersion.current
        val resp = proxyApi.fetchPackConfig(
            url       = PRECHECK_URL,
            action    = "config",
            appVersion = version,
        )
        // A non-2xx response gives null just like an exception, and only exceptions are logged.
        if (resp.isSuccessful) resp.body() else null
    }.onFailure {
        logRepository?.warn("Topup-Config Fetch fehlgeschlagen", it.message)
    }.getOrNull()

    /**
     * Server-Status abholen. Erwartet die Antwort in der IAP-Form mit `subscription`-Objekt
     * und aktualisiert den [subscription] StateFlow entsprechend.
     *
     * Bei Netzfehler, HTTP-Fehler, HTML- oder unlesbarer Antwort bleibt der Cache
     * erhalten und wird unveraendert zurueckgegeben.
     */
    suspend fun refreshStatus(): SubscriptionInfo {
        // Settings are read once. The install ID and the prompt-flag comparison below both use
        // this snapshot.
        val settings = settingsStore.data.first()
        val installId = InstallId.fromSettings(settings)
        val result = runCatching {
            // AI-Modelle-Version (aus aktuell gecachtem Manifest) mitschicken.
            val currentAiModelsVersion = aiModelsRepository?.current()?.version ?: 0
            // Die install_id wird doppelt uebergeben.
            val version = AppVersion.current
            proxyApi.getSubscriptionStatusRaw(
                url = STATUS_URL,
                bearerToken = TOKEN,
                installQuery = installId,
                aiModelsVersion = currentAiModelsVersion,
                installIdHeader = installId,
                appVersion = version,
            )
        }.onFailure {
            logRepository?.error("IAP: Subscription-Status Request-Exception", it.message)
        }.getOrNull()
        // Every early return hands back the cached value, so callers cannot tell a failed refresh
        // from an unchanged state.
        if (result == null) {
            // Retrofit-Fehler (Timeout, DNS, etc.) → Cache behalten, kein Downgrade.
            return _subscription.value
        }
        // The body is read before the success check so the error body is available for the log. A
        // ResponseBody can be read only once, so it is read here exactly once.
        val rawBody = readBody(result)
        val httpCode = result.code()
        if (!result.isSuccessful) {
            // Nicht erfolgreich — Cache behalten
            logRepository?.warn(
                "IAP: Subscription-Status HTTP $httpCode",
                rawBody.take(MAX_LOG_BODY).ifBlank { "<kein body>" },
            )
            return _subscription.value
        }
        // HTML-Defense: Server hat HTML statt JSON gesendet →
        // rohen Body loggen statt "Parse-Fehler".
        if (looksLikeHtml(rawBody)) {
            logRepository?.warn(
                "Subscription-Status: HTML statt JSON (HTTP $httpCode)",
                rawBody.take(MAX_LOG_BODY),
            )
            return _subscription.value
        }
        val decoded = parseStatus(rawBody)
        if (decoded == null) {
            logRepository?.error(
                "IAP: Subscription-Status Parse-Fehler (HTTP $httpCode)",
                rawBody.take(MAX_LOG_BODY),
            )
            return _subscription.value
        }
        // Plan-Guard: Server-Plan anhand des Limits normalisieren.
        val normalized = decoded.subscription?.let { info ->
            val normalizedPlan = normalizeServerPlan(info.plan, info.limit)
            // normalizeServerPlan may return null. In that case the server plan stays as sent.
            if (normalizedPlan != info.plan) info.copy(plan = normalizedPlan ?: info.plan) else info
        }
        val normalizedSubscription = normalized
        if (normalizedSubscription != null) {
            // Optimistic-lock schuetzt den Counter wenn Server-used noch nicht reagiert hat
            _subscription.update { cur -> protectCountersDuringGrace(cur, normalizedSubscription) }
            // Server signalisiert via prompt_builder-Flag (== 1), ob der
            // Server-Prompt aktiv ist. Bei Diskrepanz SettingsStore spiegeln.
            val promptsEnabled = normalizedSubscription.prompt_builder == 1
            // The comparison uses the settings snapshot read before the request. The store is
            // written only when the flag differs, which avoids a write on every refresh.
            if (promptsEnabled != settings.serverPromptEnabled) {
                settingsStore.update { it.copy(serverPromptEnabled = promptsEnabled) }
                logRepository?.info(
                    "Server-Prompt-Flag",
                    "prompt_builder=${normalizedSubscription.prompt_builder} -> serverPromptEnabled=$promptsEnabled",
                )
            }

            // ai_models_version-Trigger. Wenn der Server eine groessere
            // Manifest-Version meldet als wir haben, gezielt force
            // refresh des Manifests triggern. Exceptions werden gefangen und
            // geloggt — der Status-Refresh darf darueber NICHT scheitern.
            aiModelsRepository?.let { repo ->
                val signaledVersion = normalizedSubscription.ai_models_version
                // The manifest refresh is forced only when the server version is strictly greater.
                // Equal or lower versions do nothing.
                if (signaledVersion > repo.current().version) {
                    logRepository?.info(
                        "ai-models-Update signalisiert",
                        "serverVersion=$signaledVersion > cached=${repo.current().version} -> force refresh",
                    )
                    // Errors from the manifest refresh are only logged, so the status result stays
                    // unaffected.
                    runCatching { repo.refreshIfStale(AI_MODELS_BASE_URL, force = true) }
                        .onFailure { logRepository?.warn("ai-models force-refresh fehlgeschlagen", it.message) }
                }
            }
        }
        // Erweiterte Diagnose — wir wollen sehen, was wirklich ankommt
        if (decoded.subscription == null) {
            logRepository?.warn(
                "Subscription-Status: kein subscription-Objekt im Response",
                rawBody.take(MAX_LOG_BODY),
            )
        }
        logRepository?.info(
            "IAP: Subscription-Status geladen",
            "plan=${decoded.subscription?.plan ?: "<none>"} " +
                    "status=${decoded.subscription?.status ?: "<none>"} " +
                    "limit=${decoded.subscription?.limit ?: 0} " +
                    "base_limit=${decoded.subscription?.base_limit ?: 0} " +
                    "used=${decoded.subscription?.used ?: 0} " +
                    "remaining=${decoded.subscription?.remaining ?: 0} " +
                    "warn_at=${decoded.subscription?.warn_at ?: "<none>"} " +
                    "pack_monthly_limit=${decoded.subscription?.pack_monthly_limit ?: "<none>"} " +
                    "displayLimit=${decoded.subscription?.displayLimit ?: 0} " +
                    "provider=${decoded.subscription?.provider ?: "<none>"} " +
                    "feedbacks=${decoded.feedbacks?.size ?: 0}",
        )
        // The flow value is returned, not the decoded one. During grace it holds the local
        // counters instead of the server's.
        return _subscription.value
    }

    /**
     * Parst den JSON-Wert des Subscription-Headers und merged dessen Felder
     * in die aktuelle SubscriptionInfo.
     *
     * Wenn der Header fehlt oder nicht parsebar ist, bleibt der Cache
     * unveraendert.
     */
    fun applyHeaderSnapshot(headerValue: String?) {
        // A missing or blank header leaves the state untouched and logs nothing.
        if (headerValue.isNullOrBlank()) return
        val parsed = runCatching {
            json.decodeFromString(SubscriptionHeaderSnapshot.serializer(), headerValue)
        }.onFailure {
            logRepository?.warn(
                "IAP: Subscription-Header Parse-Fehler",
                "${it.message} · raw=${headerValue.take(300)}",
            )
        }.getOrNull() ?: return
        // A header without limit is normalized with limit 0.
        val snapPlanNorm = normalizeServerPlan(parsed.plan, parsed.limit ?: 0)
        // Filled inside the update lambda. If update retries, the last run's value remains.
        var loggedMerged: SubscriptionInfo? = null
        // Every field the header omits keeps its current value, so a partial header only
        // overwrites what it carries.
        _subscription.update { cur ->
            val newInfo = cur.copy(
                plan = snapPlanNorm ?: cur.plan,
                status = parsed.status ?: cur.status,
                limit = parsed.limit ?: cur.limit,
                used = parsed.used ?: cur.used,
                remaining = parsed.remaining ?: cur.remaining,
                warn_at = parsed.warn_at ?: cur.warn_at,
                bonus_credits = parsed.bonus_credits ?: cur.bonus_credits,
                base_limit = parsed.base_limit ?: cur.base_limit,
                current_period_start = parsed.period_start ?: cur.current_period_start,
                current_period_end = parsed.period_end ?: cur.current_period_end,
                cancel_at_period_end = parsed.cancel_at_period_end ?: cur.cancel_at_period_end,
                canceled_at = parsed.canceled_at ?: cur.canceled_at,
                trial_end = parsed.trial_end ?: cur.trial_end,
                price_label = parsed.price_label ?: cur.price_label,
                tenbe_addon_used = parsed.tenbe_addon_used ?: cur.tenbe_addon_used,
                tenbe_addon_remaining = parsed.tenbe_addon_remaining ?: cur.tenbe_addon_remaining,
                has_tenbe_addon = parsed.has_tenbe_addon ?: cur.has_tenbe_addon,
                tenbe_addon_limit = parsed.tenbe_addon_limit ?: cur.tenbe_addon_limit,
            )
            // Geloggt wird der gemergte Snapshot, nicht der geschuetzte Wert
            loggedMerged = newInfo
            // Optimistic-lock schuetzt den Counter wenn Server-used noch nicht reagiert hat
            protectCountersDuringGrace(cur, newInfo)
        }
        // The log shows the merged header values, which during grace can differ from the stored
        // counters.
        val merged = loggedMerged ?: _subscription.value
        logRepository?.info(
            "IAP: Subscription-Snapshot via Header",
            "plan=${merged.plan} used=${merged.used}/" +
                "${merged.limit} remaining=${merged.remaining} " +
                "warn_at=${merged.warn_at ?: "-"}",
        )
    }

    /**
     * Erkennt einen Quota-Fehler-Body und liefert die strukturierten Felder.
     * Return `null` wenn der Body kein `quota_exceeded`-Fehler ist.
     */
    fun parseQuotaError(errorBody: String?): QuotaExceededError? {
        if (errorBody.isNullOrBlank()) return null
        val error = runCatching {
            json.decodeFromString(QuotaExceededError.serializer(), errorBody)
        }.getOrNull() ?: return null
        // Bodies that decode but carry another error code give null, as do unparseable ones.
        return if (error.error == "quota_exceeded") error else null
    }

    /**
     * Kauf-Historie fuer die aktuelle Install-ID abrufen.
     * Return leere Liste bei Fehler.
     */
    suspend fun getPurchaseHistory(limit: Int = 50, offset: Int = 0): List<PurchaseEntry> {
        val settings = settingsStore.data.first()
        val installId = InstallId.fromSettings(settings)
        val result = runCatching {
            // Clamped to 1..200 and offset to at least 0. For example, limit 500 becomes 200 and
            // limit 0 becomes 1.
            val safeLimit  = limit.coerceIn(1, 200)
            val safeOffset = offset.coerceAtLeast(0)
            val version = AppVersion.current
            proxyApi.getPurchaseHistoryRaw(
                url             = PURCHASES_URL,
                bearerToken     = TOKEN,
                limit           = safeLimit,
                offset          = safeOffset,
                installIdHeader = installId,
                appVersion      = version,
            )
        }.onFailure {
            logRepository?.warn("IAP: Purchases Request-Exception", it.message)
        }.getOrNull() ?: return emptyList()
        val rawBody = readBody(result)
        val httpCode = result.code()
        if (!result.isSuccessful) {
            logRepository?.warn("IAP: Purchases HTTP $httpCode",
                rawBody.take(MAX_LOG_BODY).ifBlank { "<kein body>" })
            return emptyList()
        }
        if (looksLikeHtml(rawBody)) {
            logRepository?.warn("Purchases: HTML statt JSON",
                rawBody.take(200))
            return emptyList()
        }
        return runCatching {
            // Server liefert ein JSON-Array von Kaeufen
            val arr = json.decodeFromString(
                ListSerializer(PurchaseEntry.serializer()),
                rawBody
            )
            arr
        }.onFailure {
            logRepository?.warn("IAP: Purchases Parse-Fail", it.message)
        }.getOrDefault(emptyList())
    }

    // ───────── Stripe: Checkout + Kundenportal ─────────

    /**
     * Startet einen Stripe-Checkout fuer ein Abo-Paket: [pack] ist der Plan (die UI schickt
     * immer "flex"), [analysesPerMonth] die gewaehlte Zahl Analysen pro Monat.
     * Liefert die Checkout-URL, die die UI im Browser oeffnet.
     */
    suspend fun createPackCheckout(pack: String, analysesPerMonth: Int): Result<String> =
        requestCheckoutUrl("pack") { installId ->
            CheckoutRequestBody(install_id = installId, type = "pack", plan = pack, quantity = analysesPerMonth)
        }

    /** Startet einen Stripe-Checkout fuer [credits] Zusatz-Analysen (Top-up). */
    suspend fun createTopupCheckout(credits: Int): Result<String> =
        requestCheckoutUrl("topup") { installId ->
            CheckoutRequestBody(install_id = installId, type = "topup", credits = credits)
        }

    /** Holt einen Link ins Stripe-Kundenportal (Abo verwalten, Rechnungen). */
    suspend fun openStripePortal(): Result<String> =
        requestCheckoutUrl("portal") { installId ->
            CheckoutRequestBody(install_id = installId, type = "portal")
        }

    /** Wie [openStripePortal], aber `null` statt eines Fehlers. */
    suspend fun getPortalUrl(): String? = openStripePortal().getOrNull()

    /**
     * POST an die Checkout-Seite. Erfolg nur bei `ok` mit nicht-leerer `url`; sonst ein Fehler
     * mit dem `error` des Servers (auch aus einem Fehler-Body) oder dem HTTP-Code.
     */
    private suspend fun requestCheckoutUrl(
        kind: String,
        body: (installId: String) -> CheckoutRequestBody,
    ): Result<String> = runCatching {
        val installId = InstallId.fromSettings(settingsStore.data.first())
        val response = proxyApi.createCheckout(
            url = CHECKOUT_URL,
            bearerToken = TOKEN,
            installId = installId,
            appVersion = AppVersion.current,
            body = body(installId),
        )
        val decoded: CheckoutResponse? = if (response.isSuccessful) {
            response.body()
        } else {
            // Error bodies are read once; an unreadable or non-JSON one leaves only the HTTP code.
            runCatching { response.errorBody()?.string() }.getOrNull()
                ?.takeIf { it.isNotBlank() && !looksLikeHtml(it) }
                ?.let { raw -> runCatching { json.decodeFromString(CheckoutResponse.serializer(), raw) }.getOrNull() }
        }
        val url = decoded?.url
        if (response.isSuccessful && decoded?.ok == true && !url.isNullOrBlank()) {
            logRepository?.info("Checkout($kind): URL erhalten", "http=${response.code()}")
            url
        } else {
            val reason = decoded?.error?.takeIf { it.isNotBlank() } ?: "http_${response.code()}"
            logRepository?.warn("Checkout($kind) fehlgeschlagen", "http=${response.code()} error=$reason")
            throw IllegalStateException("checkout $kind failed: $reason")
        }
    }.onFailure {
        if (it !is IllegalStateException) logRepository?.warn("Checkout($kind): Request-Exception", it.message)
    }

    // ───────── readBody + HTML-Defense + JSON-Extraktion ─────────

    /**
     * Liest den Retrofit-Body; Reader-Fehler werden
     * als leerer String + Log-Warn behandelt. Fallback-Mechanik:
     * isSuccessful → body() ; sonst → errorBody().
     */
    private fun readBody(res: Response<ResponseBody>): String =
        runCatching {
            // On success the normal body is read, otherwise the error body. A missing body or a
            // read failure becomes an empty string.
            if (res.isSuccessful) res.body()?.string().orEmpty()
            else res.errorBody()?.string().orEmpty()
        }.onFailure {
            logRepository?.warn("IAP: Subscription readBody fail", it.message)
        }.getOrDefault("")

    /**
     * Defense-HTML-Probe, um bei HTML-Fehlern
     * rohen Body zu loggen statt Parse-Fehler zu schwenken.
     */
    private fun looksLikeHtml(body: String): Boolean {
        // Only the first 50 characters after leading whitespace are inspected. A `<body` or
        // `<head` tag further in does not count.
        val head = body.trimStart().take(50).lowercase()
        return head.startsWith("<!doctype") ||
            head.startsWith("<html") ||
            head.startsWith("<?xml") ||
            head.contains("<body") ||
            head.contains("<head")
    }

    /**
     * Parse-Strategie:
     * 1. Das erste vollstaendige JSON-Objekt aus dem Body schneiden,
     *    sonst das erste JSON-Array, sonst den ganzen Body nehmen.
     * 2. Objekt → dekodieren; Array → leere Antwort ohne subscription.
     *
     * Fehler beim Parsen liefern `null`.
     */
    private fun parseStatus(rawBody: String): SubscriptionStatusResponse? {
        if (rawBody.isBlank()) return null
        // The object search runs first and takes the first `{` anywhere in the body. A body such
        // as `[{"a":1}]` therefore yields the inner object, not the array. If neither scan finds a
        // closed structure, the whole body is parsed.
        val jsonOnly = extractLeadingJsonObject(rawBody)
            ?: extractLeadingJsonArray(rawBody)
            ?: rawBody
        return runCatching {
            // A primitive JSON value (string, number) gives null, which counts as a parse failure.
            when (val parsed = json.parseToJsonElement(jsonOnly)) {
                is JsonObject -> json.decodeFromJsonElement(SubscriptionStatusResponse.serializer(), parsed)
                is JsonArray -> {
                    // Array → leeres Response (kein subscription-Wrapper)
                    SubscriptionStatusResponse(subscription = null, feedbacks = null)
                }
                else -> null
            }
        }.getOrNull()
    }

    /**
     * Sucht das ERSTE `{ ... }` in raw. Liefert `null` wenn es nicht geschlossen wird.
     * Beachtet String-Escapes (\\" usw.) damit `{` oder `}` in Strings nicht
     * die Tiefencounter falsch erhoehen.
     */
    private fun extractLeadingJsonObject(raw: String): String? {
        // The scan starts at the first `{`, even if non-JSON text comes before it. For example,
        // `xx{"a":"}"}yy` returns `{"a":"}"}`, because the `}` inside the string is skipped.
        val start = raw.indexOf('{')
        if (start < 0) return null
        var depth = 0
        var inString = false
        var prevBackslash = false
        for (i in start until raw.length) {
            val c = raw[i]
            if (inString) {
                // The character after a backslash is consumed without effect. That way `\"` does
                // not end the string and `\\` does not escape the following quote.
                if (prevBackslash) {
                    prevBackslash = false
                } else if (c == '\\') {
                    prevBackslash = true
                } else if (c == '"') {
                    inString = false
                }
                continue
            }
            // Quotes outside a string open one. Braces only count outside strings.
            when (c) {
                '"' -> inString = true
                '{' -> depth++
                '}' -> {
                    depth--
                    if (depth == 0) return raw.substring(start, i + 1)
                }
            }
        }
        // An unclosed object, such as a truncated body, gives null, and the caller then tries an
        // array or the raw body.
        return null
    }

    /**
     * Sucht das ERSTE `[ ... ]` in raw. Beachtet String-Escapes.
     */
    private fun extractLeadingJsonArray(raw: String): String? {
        // Same scan as for objects, but counting only square brackets.
        val start = raw.indexOf('[')
        if (start < 0) return null
        var depth = 0
        var inString = false
        var prevBackslash = false
        for (i in start until raw.length) {
            val c = raw[i]
            if (inString) {
                if (prevBackslash) {
                    prevBackslash = false
                } else if (c == '\\') {
                    prevBackslash = true
                } else if (c == '"') {
                    inString = false
                }
                continue
            }
            when (c) {
                '"' -> inString = true
                '[' -> depth++
                ']' -> {
                    depth--
                    if (depth == 0) return raw.substring(start, i + 1)
                }
            }
        }
        return null
    }

    /**
     * Vergleicht die aktuelle install_id mit der zuletzt gespeicherten.
     * Je nach Entscheidung: nichts tun, nur die neue ID speichern, oder
     * die Migration am Server ausloesen und bei Erfolg/Ablehnung die neue ID speichern.
     */
    @Suppress("CC_COGNITIVE_COMPLEXITY", "CC_CYCLOMATIC_COMPLEXITY")
    suspend fun checkAndMigrateInstallId(): Unit {
        val settings = settingsStore.data.first()
        val currentInstallId = InstallId.fromSettings(settings)
        // The decision compares the current ID with the last stored one and yields SKIP, SAVE_ONLY
        // or MIGRATE.
        val decision = SharedInstallIdMigration.decide(currentInstallId, settings.lastKnownInstallId)

        var migrateResult: String? = null
        when (decision.action) {
            SharedInstallIdMigration.Action.SKIP -> {
                return
            }
            SharedInstallIdMigration.Action.SAVE_ONLY -> {
                // Stores the new ID without any server call.
                settingsStore.update { it.copy(lastKnownInstallId = decision.newId) }
            }
            SharedInstallIdMigration.Action.MIGRATE -> {
                logRepository?.info(
                    "App: Install-ID Migration",
                    "old=${decision.oldId} new=${decision.newId}",
                )
                migrateResult = runCatching {
                    val version = AppVersion.current
                    // The request header carries the new ID, while oldId and newId go in as
                    // parameters.
                    val response = proxyApi.updateInstallId(
                        url = UPDATE_INSTALL_URL,
                        bearerToken = TOKEN,
                        oldInstallId = decision.oldId,
                        newInstallId = decision.newId,
                        header = decision.newId,
                        appVersion = version,
                    )
                    if (response.isSuccessful) {
                        logRepository?.info(
                            "App: Install-ID Migration OK",
                            "old=${decision.oldId} → new=${decision.newId} http=${response.code()}",
                        )
                        "ok"
                    } else {
                        val code = response.code()
                        // A 4xx is treated as a final rejection and the new ID is still stored, so
                        // no retry follows. A 5xx or an exception counts as "fail".
                        if (code in 400..499) {
                            logRepository?.warn(
                                "App: Install-ID Migration abgelehnt",
                                "http=${response.code()} old=${decision.oldId} new=${decision.newId}",
                            )
                            "deny"
                        } else {
                            logRepository?.warn(
                                "App: Install-ID Migration server-fail",
                                "http=${response.code()} old=${decision.oldId} new=${decision.newId}",
                            )
                            "fail"
                        }
                    }
                }.getOrElse { e ->
                    logRepository?.warn("App: Install-ID Migration fehlgeschlagen", e.message)
                    "fail"
                }
            }
        }
        // Only "ok" and "deny" persist the new ID. With "fail" the stored ID stays old, so the
        // next call decides MIGRATE again.
        if (migrateResult == "ok" || migrateResult == "deny") {
            settingsStore.update { it.copy(lastKnownInstallId = decision.newId) }
        }
        // Fail → keine Persistierung, der naechste Aufruf versucht es erneut
    }
}
