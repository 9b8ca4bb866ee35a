package de.be10.carbcam.data.repository

import android.content.Context
import android.net.Uri
import de.be10.carbcam.data.api.CarbCamProxyApi
import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.data.prefs.SettingsStore
import de.be10.carbcam.data.prefs.UsageHistoryStore
import de.be10.carbcam.data.prefs.UsageType
import de.be10.carbcam.shared.api.AccuracyRequest
import de.be10.carbcam.shared.api.AnalysisPayload
import de.be10.carbcam.shared.api.AnalyzeImageSource
import de.be10.carbcam.shared.api.AnalyzeMessage
import de.be10.carbcam.shared.api.AnalyzePromptParams
import de.be10.carbcam.shared.api.AnalyzeRequest
import de.be10.carbcam.shared.api.AnalyzeRequestContentBlock
import de.be10.carbcam.shared.api.AnalyzeUsage
import de.be10.carbcam.shared.api.BgCurveComputedFindings
import de.be10.carbcam.shared.api.BgCurveContext
import de.be10.carbcam.shared.api.BgCurveCorrectionSample
import de.be10.carbcam.shared.api.BgCurveGroupComponent
import de.be10.carbcam.shared.api.BgCurveNsProfile
import de.be10.carbcam.shared.api.BgCurveProfileSlot
import de.be10.carbcam.shared.api.BgCurveRequest
import de.be10.carbcam.shared.api.BgCurveSample
import de.be10.carbcam.shared.api.BgCurveSimilarMeal
import de.be10.carbcam.shared.api.BgCurveTreatment
import de.be10.carbcam.shared.api.ByokVerifyResponse
import de.be10.carbcam.shared.api.CarbCamHeaders
import de.be10.carbcam.shared.api.PrecheckRequest
import de.be10.carbcam.shared.api.PrecheckResponse
import de.be10.carbcam.shared.api.QuotaExceededError
import de.be10.carbcam.shared.api.RefineResponse
import de.be10.carbcam.shared.api.SharedNsProfile
import de.be10.carbcam.shared.api.SharedNsProfileEntry
import de.be10.carbcam.shared.util.FoodAnalysisPrompt
import de.be10.carbcam.util.AppVersion
import de.be10.carbcam.util.I18n
import de.be10.carbcam.util.ImageResize
import de.be10.carbcam.util.InstallId
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import retrofit2.Response

/**
 * The AI calls of the app: photo/text analysis with its precheck, confirm and refine pages, the
 * blood-glucose curve analysis, the BYOK key check and the accuracy report.
 *
 * Every call identifies the install by [InstallId] and sends the user's own key, provider and
 * model (BYOK) from the settings when set. Each successful analysis is recorded in
 * [usageHistoryStore], and the quota the backend reports (header `X-CarbCam-Subscription`, or a
 * `quota_exceeded` error body) goes to [subscriptionRepository].
 */
class AnalyzeRepository(
    private val context: Context,
    internal val settingsStore: SettingsStore,
    internal val proxyApi: CarbCamProxyApi,
    private val logRepository: LogRepository? = null,
    private val subscriptionRepository: SubscriptionRepository? = null,
    private val usageHistoryStore: UsageHistoryStore? = null,
    private val aiModelsRepository: AiModelsRepository? = null,
) {
    companion object {
        private const val BASE = "https://analyzer.example/de"
        private const val ANALYZE_URL = "$BASE/carbcam-analyze.html"
        private const val PRECHECK_URL = "$BASE/carbcam-check.html"
        private const val CONFIRM_URL = "$BASE/carbcam-confirm.html"
        private const val REFINE_URL = "$BASE/carbcam-refine.html"
        private const val BG_CURVE_URL = "$BASE/carbcam-bg-curve.html"
        private const val BYOK_VERIFY_URL = "$BASE/carbcam-byok-verify.html"
        private const val ACCURACY_URL = "$BASE/carbcam-accuracy.html"
        private const val TOKEN = "PROXY_APP_KEY_PLACEHOLDER"
        private const val TIER = CarbCamHeaders.TIER_FREE
        private const val MAX_TOKENS = 4096
        private const val PROMPT_PARAMS_VERSION = 1
        private const val MAX_LOG_BODY = 300

        /** Below this an epoch value is taken as seconds, from it on as milliseconds. */
        private const val EPOCH_MS_THRESHOLD = 100_000_000_000L

        private val payloadJson = Json {
            ignoreUnknownKeys = true
            isLenient = true
            coerceInputValues = true
        }

        /**
         * The analysis in the model's answer text: the JSON object in it, also when fenced as
         * ```json or surrounded by prose. Null when there is none or it does not decode.
         */
        fun parsePayload(text: String): AnalysisPayload? {
            val start = text.indexOf('{')
            val end = text.lastIndexOf('}')
            if (start < 0 || end <= start) return null
            return runCatching {
                payloadJson.decodeFromString(AnalysisPayload.serializer(), text.substring(start, end + 1))
            }.getOrNull()
        }
    }

    /** One reading for [analyzeBgCurve]: minutes relative to the meal and glucose in mg/dl. */
    data class BgSample(val relMin: Int, val mgDl: Int)

    /** What is known about the meal whose curve [analyzeBgCurve] looks at. */
    data class BgAnalysisContext(
        val mealDescription: String? = null,
        /** The AI's estimate. */
        val totalCarbsG: Int? = null,
        /** What the user entered, if different from the estimate. */
        val userCarbsG: Int? = null,
        val giWeighted: Int? = null,
        val fpeCarbsG: Int? = null,
        val fpeDelayMin: Int? = null,
        val bolusSummary: String? = null,
        val tbrSummary: String? = null,
        val mealType: String? = null,
        /** The meals of a group, each at its minute relative to the first. */
        val groupComponents: List<BgCurveGroupComponent> = emptyList(),
    )

    /** A successful [analyze]. */
    data class AnalyzeResult(
        val payload: AnalysisPayload,
        /** The model's answer text as received. */
        val rawText: String,
        val provider: String?,
        val model: String?,
        /** The user's own key was used, so nothing was counted against the quota. */
        val byok: Boolean,
        /** The backend answered from its cache (`X-CarbCam-Cache-Hit`). */
        val cacheHit: Boolean,
        val cacheSource: String?,
        /** Session for [pollRefineSession], when the backend started a refinement. */
        val refineSessionId: String?,
        val usage: AnalyzeUsage?,
    )

    /**
     * A refused or unreadable AI answer. The message starts with "HTTP <code>", so
     * SharedServerError.friendlyMessage can tell what went wrong; [quota] is set when the monthly
     * quota is used up.
     */
    class AnalyzeException(
        val httpCode: Int,
        message: String,
        val quota: QuotaExceededError? = null,
    ) : IOException(message)

    /** The BYOK values of the settings as they go into the headers; null means not sent. */
    private data class Byok(val key: String?, val nsUrl: String?, val provider: String?, val model: String?) {
        val active: Boolean get() = key != null
    }

    private fun byokOf(s: CarbCamSettings) = Byok(
        key = s.aiApiKey.trim().ifEmpty { null },
        nsUrl = s.effectiveUrl.trim().takeIf { s.useNightscout && it.isNotEmpty() },
        provider = s.aiProvider.trim().takeIf { it.isNotEmpty() && !it.equals("auto", ignoreCase = true) },
        model = s.aiModel.trim().ifEmpty { null },
    )

    /** The model named in the request body: the chosen one, else the provider's default. */
    private fun requestModel(byok: Byok): String {
        byok.model?.let { return it }
        val cfg = aiModelsRepository?.current() ?: return "auto"
        return cfg.defaultModelFor(byok.provider ?: cfg.defaultProvider).ifBlank { "auto" }
    }

    private suspend fun settings(): CarbCamSettings = settingsStore.data.first()

    // ───────────────────────────── photo / text analysis ─────────────────────────────

    /**
     * Analyses the photos [images] (none for a text-only analysis of [hint]). A photo with an
     * entry in [preUploadTokens] goes as that token, any other one is scaled down and sent as
     * JPEG. [imageSha512s] and [phashes] let the backend find earlier answers for the same
     * photos; [preFoods], [split] and [preanalyse] go into the matching headers.
     *
     * @throws AnalyzeException when the backend refuses or its answer holds no analysis,
     *   IOException on network errors or an unreadable photo.
     */
    suspend fun analyze(
        images: List<Uri>,
        preUploadTokens: Map<Uri, String> = emptyMap(),
        hint: String? = null,
        entryId: String? = null,
        mealTime: String? = null,
        imageSha512s: List<String> = emptyList(),
        phashes: List<String> = emptyList(),
        preFoods: String? = null,
        split: Boolean = false,
        preanalyse: Boolean = false,
    ): AnalyzeResult {
        val s = settings()
        val byok = byokOf(s)
        val installId = InstallId.fromSettings(s)
        val lang = I18n.lang
        val cleanHint = hint?.trim()?.ifEmpty { null }
        if (images.isEmpty() && cleanHint == null) throw IllegalArgumentException("Weder Foto noch Text")

        val blocks = mutableListOf<AnalyzeRequestContentBlock>()
        withContext(Dispatchers.IO) {
            for (uri in images) {
                val token = preUploadTokens[uri]
                val source = if (token != null) {
                    AnalyzeImageSource(type = "token", token = token)
                } else {
                    val img = ImageResize.fromUri(context, uri) ?: throw IOException("Bild nicht lesbar: $uri")
                    AnalyzeImageSource(type = "base64", media_type = img.mimeType, data = img.base64)
                }
                blocks += AnalyzeRequestContentBlock(type = "image", source = source)
            }
        }
        // With the server-side prompt the backend builds the prompt from prompt_params;
        // otherwise the app's own prompt goes along as the text block.
        val promptParams = if (s.serverPromptEnabled) {
            AnalyzePromptParams(
                v = PROMPT_PARAMS_VERSION,
                lang = lang,
                hint = cleanHint.takeIf { images.isNotEmpty() },
                text_only = images.isEmpty(),
                meal_text = cleanHint.takeIf { images.isEmpty() },
            )
        } else {
            blocks += AnalyzeRequestContentBlock(
                type = "text",
                text = FoodAnalysisPrompt.buildFull(imageCount = images.size, hint = cleanHint, lang = lang),
            )
            null
        }
        val request = AnalyzeRequest(
            model = requestModel(byok),
            max_tokens = MAX_TOKENS,
            messages = listOf(AnalyzeMessage(role = "user", content = blocks)),
            cc_install = installId,
            cc_tier = TIER,
            cc_version = AppVersion.current,
            entry_id = entryId,
            meal_time = mealTime,
            image_only_sha512 = imageSha512s.firstOrNull(),
            image_only_sha512s = imageSha512s.takeIf { it.size > 1 },
            phash = phashes.firstOrNull(),
            phashes = phashes.takeIf { it.size > 1 },
            prompt_params = promptParams,
        )
        val noCache = s.devForceNoCache || (byok.active && s.disableCacheOnByok)

        val t0 = System.currentTimeMillis()
        val response = proxyApi.analyze(
            url = ANALYZE_URL,
            bearerToken = TOKEN,
            installId = installId,
            tier = TIER,
            appVersion = AppVersion.current,
            byokKey = byok.key,
            byokHost = byok.nsUrl,
            byokProvider = byok.provider,
            byokModel = byok.model,
            noCache = if (noCache) "1" else null,
            lean = s.devLeanFields.trim().ifEmpty { null },
            split = if (split) "1" else null,
            preFoods = preFoods?.ifBlank { null },
            preanalyse = if (preanalyse) "1" else null,
            body = request,
        )
        val ms = System.currentTimeMillis() - t0
        val snapshotApplied = applyQuotaHeader(response)
        if (!response.isSuccessful) throw failure(response, "KI: Analyse fehlgeschlagen")
        val body = response.body() ?: throw AnalyzeException(response.code(), "HTTP ${response.code()}: leere Antwort")
        body.error?.let { err ->
            throw AnalyzeException(response.code(), "HTTP ${response.code()}: ${err.type.orEmpty()} ${err.message.orEmpty()}".trim())
        }
        val text = body.content.orEmpty()
            .firstOrNull { it.type == "text" && !it.text.isNullOrBlank() }?.text
            ?: throw AnalyzeException(response.code(), "HTTP ${response.code()}: Antwort ohne Text")
        val payload = parsePayload(text) ?: run {
            logRepository?.warn("KI: Parse-Diag", text.take(MAX_LOG_BODY))
            throw AnalyzeException(response.code(), "HTTP ${response.code()}: Antwort nicht lesbar")
        }

        if (!byok.active && !snapshotApplied) subscriptionRepository?.optimisticIncrementUsed()
        val provider = payload.used_provider ?: byok.provider
        val model = payload.used_model ?: body.model ?: byok.model
        usageHistoryStore?.record(UsageType.PHOTO, provider, byok.active)
        val headers = response.headers()
        val cacheHit = headers[CarbCamHeaders.H_CACHE_HIT].let { it == "1" || it.equals("true", ignoreCase = true) }
        logRepository?.info(
            "KI: Analyze-Timing",
            "ms=$ms images=${images.size} tokens=${preUploadTokens.count { it.key in images }} " +
                "provider=${provider ?: "-"} model=${model ?: "-"} byok=${byok.active} cache=$cacheHit",
        )
        return AnalyzeResult(
            payload = payload,
            rawText = text,
            provider = provider,
            model = model,
            byok = byok.active,
            cacheHit = cacheHit,
            cacheSource = headers[CarbCamHeaders.H_CACHE_SRC]?.ifBlank { null },
            refineSessionId = headers[CarbCamHeaders.H_REFINE]?.ifBlank { null },
            usage = body.usage,
        )
    }

    /**
     * Asks the backend whether it already has an analysis of these photos ([sha512s] are the
     * photos' SHA-512 hex digests, [phashes] their perceptual hashes). Returns the answer on a
     * hit, null on a miss or any failure.
     */
    suspend fun precheck(
        sha512s: List<String>,
        phashes: List<String> = emptyList(),
        entryId: String? = null,
        mealTime: String? = null,
    ): PrecheckResponse? {
        if (sha512s.isEmpty() && phashes.isEmpty()) return null
        val s = settings()
        val byok = byokOf(s)
        val installId = InstallId.fromSettings(s)
        val response = runCatching {
            proxyApi.precheck(
                url = PRECHECK_URL,
                bearerToken = TOKEN,
                installId = installId,
                tier = TIER,
                appVersion = AppVersion.current,
                byokKey = byok.key,
                byokHost = byok.nsUrl,
                byokProvider = byok.provider,
                byokModel = byok.model,
                request = PrecheckRequest(
                    key = sha512s.firstOrNull().orEmpty(),
                    phash = phashes.firstOrNull().orEmpty(),
                    keys = sha512s,
                    phashes = phashes,
                    cc_install = installId,
                    cc_tier = TIER,
                    cc_version = AppVersion.current,
                    entry_id = entryId,
                    meal_time = mealTime,
                ),
            )
        }.onFailure { rethrowCancellation(it) }
            .onFailure { logRepository?.warn("KI: Precheck fehlgeschlagen", it.message) }
            .getOrNull() ?: return null
        if (!response.isSuccessful) {
            logRepository?.warn("KI: Precheck HTTP ${response.code()}", errorText(response))
            return null
        }
        val body = response.body()
        logRepository?.info(
            "KI: Precheck",
            "hit=${body?.hit == true} source=${body?.source ?: "-"} images=${sha512s.size}",
        )
        return body?.takeIf { it.hit }
    }

    /**
     * Tells the backend that the pre-analysis of the photo with this SHA-512 was used. Returns
     * whether the backend accepted it; network errors are thrown.
     */
    suspend fun confirmPreanalyse(sha512: String): Boolean {
        val s = settings()
        val response = proxyApi.confirmPreanalyse(
            url = CONFIRM_URL,
            sha512 = sha512,
            installId = InstallId.fromSettings(s),
            appVersion = AppVersion.current,
            byokKey = byokOf(s).key,
            tier = TIER,
        )
        if (!response.isSuccessful) {
            logRepository?.warn("KI: Preanalyse-Confirm HTTP ${response.code()}", errorText(response))
        }
        return response.isSuccessful
    }

    /**
     * Waits for the refinement session [sessionId] that an analysis started: asks every
     * [intervalMs] while the backend says "pending", for at most [maxWaitMs]. Returns the last
     * answer (still "pending" when the time ran out), or null when the session can't be read.
     */
    suspend fun pollRefineSession(
        sessionId: String,
        maxWaitMs: Long = 30_000L,
        intervalMs: Long = 1_500L,
    ): RefineResponse? {
        val s = settings()
        val installId = InstallId.fromSettings(s)
        val byokKey = byokOf(s).key
        val deadline = System.currentTimeMillis() + maxWaitMs
        while (true) {
            val response = runCatching {
                proxyApi.pollRefine(
                    url = REFINE_URL,
                    sessionId = sessionId,
                    bearerToken = TOKEN,
                    installId = installId,
                    tier = TIER,
                    appVersion = AppVersion.current,
                    byokKey = byokKey,
                )
            }.onFailure { rethrowCancellation(it) }
                .onFailure { logRepository?.warn("KI: Refine-Poll fehlgeschlagen", it.message) }
                .getOrNull() ?: return null
            if (!response.isSuccessful) {
                logRepository?.warn("KI: Refine-Poll HTTP ${response.code()}", errorText(response))
                return null
            }
            val body = response.body() ?: return null
            if (body.status != "pending" || System.currentTimeMillis() + intervalMs > deadline) {
                logRepository?.info(
                    "KI: Refine",
                    "status=${body.status} foods=${body.foods?.size ?: 0} corrections=${body.corrections ?: 0}",
                )
                return body
            }
            delay(intervalMs)
        }
    }

    // ───────────────────────────── blood-glucose curve ─────────────────────────────

    /**
     * AI text about the glucose curve after a meal. [samples] are the readings around the meal,
     * [carbInt] what is known about it, [mealEpochSec] its time (epoch seconds; milliseconds are
     * recognised and taken as such). The doctor-mode extras ([profile], [similarMeals],
     * [computedFindings], [correctionHistory]) and the treatments [allEvents] go along when set.
     * With [scanPrediction] the backend predicts the curve of a meal just scanned.
     *
     * @return the text to show.
     * @throws AnalyzeException when the backend refuses or sends no text, IOException on
     *   network errors.
     */
    suspend fun analyzeBgCurve(
        samples: List<BgSample>,
        carbInt: BgAnalysisContext?,
        mealEpochSec: Long,
        doctorMode: Boolean = false,
        profile: SharedNsProfile? = null,
        allEvents: List<BgCurveTreatment> = emptyList(),
        similarMeals: List<BgCurveSimilarMeal> = emptyList(),
        computedFindings: BgCurveComputedFindings? = null,
        scanPrediction: Boolean = false,
        correctionHistory: List<BgCurveCorrectionSample>? = null,
    ): String {
        val s = settings()
        val byok = byokOf(s)
        val installId = InstallId.fromSettings(s)
        val mealMs = if (mealEpochSec < EPOCH_MS_THRESHOLD) mealEpochSec * 1000L else mealEpochSec
        val ctx = carbInt ?: BgAnalysisContext()
        val request = BgCurveRequest(
            install_id = installId,
            meal_created_at_ms = mealMs,
            bg_samples = samples.map { BgCurveSample(rel_min = it.relMin, bg_mg_dl = it.mgDl) },
            context = BgCurveContext(
                meal_description = ctx.mealDescription,
                total_carbs_g = ctx.totalCarbsG,
                user_carbs_g = ctx.userCarbsG,
                gi_weighted = ctx.giWeighted,
                fpe_carbs_g = ctx.fpeCarbsG,
                fpe_delay_min = ctx.fpeDelayMin,
                bolus_summary = ctx.bolusSummary,
                tbr_summary = ctx.tbrSummary,
                meal_type = ctx.mealType,
                group_components = ctx.groupComponents.takeIf { it.isNotEmpty() },
            ),
            lang = I18n.lang,
            doctor_mode = doctorMode.takeIf { it },
            ns_profile = profile?.toWire(),
            ns_treatments = allEvents.takeIf { it.isNotEmpty() },
            similar_meals = similarMeals.takeIf { it.isNotEmpty() },
            computed_findings = computedFindings,
            scan_prediction = scanPrediction.takeIf { it },
            correction_history = correctionHistory?.takeIf { it.isNotEmpty() },
        )
        val response = proxyApi.bgCurveAnalyze(
            url = BG_CURVE_URL,
            token = TOKEN,
            installId = installId,
            tier = TIER,
            appVersion = AppVersion.current,
            format = CarbCamHeaders.FORMAT_V2,
            byokKey = byok.key,
            byokHost = byok.nsUrl,
            byokProvider = byok.provider,
            byokModel = byok.model,
            body = request,
        )
        applyQuotaHeader(response)
        if (!response.isSuccessful) throw failure(response, "KI: BG-Analyse fehlgeschlagen")
        val body = response.body() ?: throw AnalyzeException(response.code(), "HTTP ${response.code()}: leere Antwort")
        val text = body.effectiveText?.takeIf { it.isNotBlank() }
            ?: throw AnalyzeException(response.code(), "HTTP ${response.code()}: ${body.error ?: "Antwort ohne Text"}")
        usageHistoryStore?.record(UsageType.BG_CURVE, body.provider ?: byok.provider, byok.active)
        logRepository?.info(
            "KI: BG-Analyse",
            "samples=${samples.size} doctor=$doctorMode prediction=$scanPrediction cache=${body.cache_hit} " +
                "provider=${body.provider ?: "-"} model=${body.model ?: "-"} ms=${body.duration_ms ?: "-"}",
        )
        return text
    }

    private fun SharedNsProfile.toWire() = BgCurveNsProfile(
        name = defaultProfileName,
        units = units,
        carbratio = carbratio.map { it.toSlot() },
        sens = sens.map { it.toSlot() },
        basal = basal.map { it.toSlot() },
    )

    private fun SharedNsProfileEntry.toSlot() = BgCurveProfileSlot(time = time, value = value)

    // ───────────────────────────── key check, accuracy ─────────────────────────────

    /**
     * Lets the backend check the user's own [key] for [provider]. An empty key is invalid without
     * asking; null means the check could not be made.
     */
    suspend fun verifyByokKey(provider: String, key: String): ByokVerifyResponse? {
        val k = key.trim()
        if (k.isEmpty()) return ByokVerifyResponse(valid = false, reason = "empty_key", provider = provider)
        val s = settings()
        val response = runCatching {
            proxyApi.verifyByok(
                url = BYOK_VERIFY_URL,
                bearerToken = TOKEN,
                installId = InstallId.fromSettings(s),
                appVersion = AppVersion.current,
                provider = provider,
                byokKey = k,
            )
        }.onFailure { rethrowCancellation(it) }
            .onFailure { logRepository?.warn("KI: BYOK-Check fehlgeschlagen", it.message) }
            .getOrNull() ?: return null
        if (!response.isSuccessful) {
            logRepository?.warn("KI: BYOK-Check HTTP ${response.code()}", errorText(response))
            return null
        }
        return response.body().also {
            logRepository?.info("KI: BYOK-Check", "provider=$provider valid=${it?.valid} reason=${it?.reason ?: "-"}")
        }
    }

    /**
     * Reports the AI's estimate [aiCarbs] against the carbs the user saved [finalCarbs]. Nothing
     * is sent without an estimate. Returns whether the backend took the report.
     */
    suspend fun reportAccuracy(model: String?, provider: String?, aiCarbs: Int?, finalCarbs: Int): Boolean {
        if (aiCarbs == null) return false
        val s = settings()
        val response = proxyApi.postAccuracy(
            url = ACCURACY_URL,
            installId = InstallId.fromSettings(s),
            appVersion = AppVersion.current,
            request = AccuracyRequest(model = model, provider = provider, ai_carbs = aiCarbs, user_carbs = finalCarbs),
        )
        response.body()?.close()
        if (!response.isSuccessful) {
            logRepository?.warn("KI: Accuracy HTTP ${response.code()}", errorText(response))
        }
        return response.isSuccessful
    }

    // ───────────────────────────── helpers ─────────────────────────────

    /** Applies the quota snapshot header, if the answer has one; returns whether it had. */
    private fun applyQuotaHeader(response: Response<*>): Boolean {
        val header = response.headers()[CarbCamHeaders.H_SUBSCRIPTION]?.takeIf { it.isNotBlank() } ?: return false
        subscriptionRepository?.applyHeaderSnapshot(header)
        return true
    }

    /** The exception for a non-2xx answer, with the quota error when the body is one. */
    private fun failure(response: Response<*>, logTag: String): AnalyzeException {
        val code = response.code()
        val body = errorText(response)
        val quota = subscriptionRepository?.parseQuotaError(body)
        logRepository?.warn("$logTag (HTTP $code)", body.take(MAX_LOG_BODY))
        return AnalyzeException(code, "HTTP $code: ${body.take(MAX_LOG_BODY)}", quota)
    }

    private fun errorText(response: Response<*>): String =
        runCatching { response.errorBody()?.string() }.getOrNull().orEmpty()

    private fun rethrowCancellation(e: Throwable) {
        if (e is kotlinx.coroutines.CancellationException) throw e
    }
}
