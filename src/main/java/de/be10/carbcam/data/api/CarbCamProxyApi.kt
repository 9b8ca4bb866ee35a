package de.be10.carbcam.data.api

import de.be10.carbcam.billing.BillingBackendClient
import de.be10.carbcam.shared.api.AccuracyRequest
import de.be10.carbcam.shared.api.AnalyzeProxyResponse
import de.be10.carbcam.shared.api.AnalyzeRequest
import de.be10.carbcam.shared.api.BgCurveRequest
import de.be10.carbcam.shared.api.BgCurveResponse
import de.be10.carbcam.shared.api.ByokVerifyResponse
import de.be10.carbcam.shared.api.CheckoutRequestBody
import de.be10.carbcam.shared.api.CheckoutResponse
import de.be10.carbcam.shared.api.FeedbackPostBody
import de.be10.carbcam.shared.api.FeedbackPostResponse
import de.be10.carbcam.shared.api.FeedbackReplyBody
import de.be10.carbcam.shared.api.FeedbackReplyResponse
import de.be10.carbcam.shared.api.FeedbackStatusResponse
import de.be10.carbcam.shared.api.FeedbackThreadResponse
import de.be10.carbcam.shared.api.MealJournalResponse
import de.be10.carbcam.shared.api.PhotoUploadRequest
import de.be10.carbcam.shared.api.PhotoUploadResponse
import de.be10.carbcam.shared.api.PrecheckRequest
import de.be10.carbcam.shared.api.PrecheckResponse
import de.be10.carbcam.shared.api.PreuploadResponse
import de.be10.carbcam.shared.api.ReferralClaimRequest
import de.be10.carbcam.shared.api.ReferralClaimResponse
import de.be10.carbcam.shared.api.ReferralCodeResponse
import de.be10.carbcam.shared.api.RefineResponse
import de.be10.carbcam.shared.api.StatusMessage
import de.be10.carbcam.shared.api.TopupConfigResponse
import de.be10.carbcam.shared.api.UpdateInfo
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * Raw HTTP surface of the CarbCam backend proxy.
 *
 * Every method takes a full `@Url` supplied by the caller; the install id,
 * tier and app version travel as `X-CarbCam-*` headers.
 */
interface CarbCamProxyApi {

    @Headers("Content-Type: application/json")
    @POST
    suspend fun analyze(
        @Url url: String,
        @Query("token") bearerToken: String,
        @Header("X-CarbCam-Install-Id") installId: String,
        @Header("X-CarbCam-Tier") tier: String,
        @Header("X-CarbCam-Version") appVersion: String,
        @Header("X-CarbCam-Api-Key") byokKey: String? = null,
        @Header("X-CarbCam-NS-Url") byokHost: String? = null,
        @Header("X-CarbCam-Provider") byokProvider: String? = null,
        @Header("X-CarbCam-Model") byokModel: String? = null,
        @Header("X-CarbCam-No-Cache") noCache: String? = null,
        @Header("X-CarbCam-Lean") lean: String? = null,
        @Header("X-CarbCam-Split") split: String? = null,
        @Header("X-CarbCam-Pre-Foods") preFoods: String? = null,
        @Header("X-CarbCam-Preanalyse") preanalyse: String? = null,
        @Body body: AnalyzeRequest,
    ): Response<AnalyzeProxyResponse>

    /**
     * GET the current admin status message (no auth headers sent).
     */
    @GET
    suspend fun getStatusMessage(@Url url: String): Response<StatusMessage>

    /**
     * POST to fetch this install's referral code. The body defaults to an
     * empty [EmptyBody].
     */
    @Headers("Content-Type: application/json")
    @POST
    suspend fun getReferralCode(
        @Url url: String,
        @Query("token") bearerToken: String,
        @Header("X-CarbCam-Install-Id") installId: String,
        @Header("X-CarbCam-Tier") tier: String = "free",
        @Header("X-CarbCam-Version") appVersion: String = "",
        @Body body: EmptyBody = EmptyBody(),
    ): Response<ReferralCodeResponse>

    /** POST a referral code to redeem it for this install. */
    @Headers("Content-Type: application/json")
    @POST
    suspend fun claimReferralCode(
        @Url url: String,
        @Query("token") bearerToken: String,
        @Header("X-CarbCam-Install-Id") installId: String,
        @Header("X-CarbCam-Tier") tier: String = "free",
        @Header("X-CarbCam-Version") appVersion: String = "",
        @Body request: ReferralClaimRequest,
    ): Response<ReferralClaimResponse>

    /**
     * `sessionId` and the token both go in the query string. Only the API-key header is optional
     * among the BYOK headers; no host, provider or model is sent when polling. Tier defaults to
     * "free" and version to an empty string when not given.
     */
    @GET
    suspend fun pollRefine(
        @Url url: String,
        @Query("session") sessionId: String,
        @Query("token") bearerToken: String,
        @Header("X-CarbCam-Install-Id") installId: String,
        @Header("X-CarbCam-Tier") tier: String = "free",
        @Header("X-CarbCam-Version") appVersion: String = "",
        @Header("X-CarbCam-Api-Key") byokKey: String? = null,
    ): Response<RefineResponse>

    /**
     * Carries the same auth and BYOK header set as `analyze`, but none of the flag headers. Null
     * BYOK values are omitted from the request in the same way.
     */
    @Headers("Content-Type: application/json")
    @POST
    suspend fun precheck(
        @Url url: String,
        @Query("token") bearerToken: String,
        @Header("X-CarbCam-Install-Id") installId: String,
        @Header("X-CarbCam-Tier") tier: String,
        @Header("X-CarbCam-Version") appVersion: String,
        @Header("X-CarbCam-Api-Key") byokKey: String? = null,
        @Header("X-CarbCam-NS-Url") byokHost: String? = null,
        @Header("X-CarbCam-Provider") byokProvider: String? = null,
        @Header("X-CarbCam-Model") byokModel: String? = null,
        @Body request: PrecheckRequest,
    ): Response<PrecheckResponse>

    /** Confirms a pre-analysis identified by the SHA-512 of the image. */
    @POST
    suspend fun confirmPreanalyse(
        @Url url: String,
        @Query("image_only_sha512") sha512: String,
        @Header("X-CarbCam-Install-Id") installId: String,
        @Header("X-CarbCam-Version") appVersion: String,
        @Header("X-CarbCam-Api-Key") byokKey: String? = null,
        @Header("X-CarbCam-Tier") tier: String = "free",
    ): Response<Unit>

    /**
     * POST the compressed JPEG bytes so the backend can pre-analyse them.
     */
    @POST
    @Headers("Content-Type: image/jpeg")
    suspend fun preupload(
        @Url url: String,
        @Query("token") bearerToken: String,
        @Header("X-CarbCam-Install-Id") installId: String,
        @Header("X-CarbCam-Version") appVersion: String,
        @Body body: RequestBody,
    ): Response<PreuploadResponse>

    @POST
    suspend fun verifyByok(
        @Url url: String,
        @Query("token") bearerToken: String,
        @Header("X-CarbCam-Install-Id") installId: String,
        @Header("X-CarbCam-Version") appVersion: String = "",
        @Header("X-CarbCam-Provider") provider: String,
        @Header("X-CarbCam-Api-Key") byokKey: String,
    ): Response<ByokVerifyResponse>

    /**
     * POST the photo upload as JSON.
     */
    @Headers("Content-Type: application/json")
    @POST
    suspend fun uploadPhotos(
        @Url url: String,
        @Query("token") bearerToken: String,
        @Header("X-CarbCam-Install-Id") installId: String,
        @Header("X-CarbCam-Tier") tier: String,
        @Header("X-CarbCam-Version") appVersion: String,
        @Body body: PhotoUploadRequest,
    ): Response<PhotoUploadResponse>

    /** GET the photo bytes for [photoId]. Streamed so large payloads
     *  don't get buffered into heap before the consumer decodes them. */
    @Streaming
    @GET
    suspend fun fetchPhoto(
        @Url url: String,
        @Query("token") bearerToken: String,
        @Query("id") photoId: String,
        @Query("size") size: String? = null,
        @Header("X-CarbCam-Install-Id") installId: String,
        @Header("X-CarbCam-Tier") tier: String = "free",
        @Header("X-CarbCam-Version") appVersion: String = "",
    ): Response<ResponseBody>

    /**
     * The delete is sent as a GET, with `action` defaulting to "delete" as a query parameter.
     * Changing `action` changes which operation the same URL performs. Only the install id goes as
     * a header; no tier or version header is sent. `meal_ns_id` and `meal_ns_url` are added to the
     * query only when non-null. The raw `ResponseBody` is returned undecoded and should be closed
     * by the caller.
     */
    @GET
    suspend fun deletePhoto(
        @Url url: String,
        @Query("token") bearerToken: String,
        @Query("action") action: String = "delete",
        @Query("id") photoId: String,
        @Header("X-CarbCam-Install-Id") installId: String,
        @Query("meal_ns_id") mealNsId: String? = null,
        @Query("meal_ns_url") mealNsUrl: String? = null,
    ): Response<ResponseBody>

    /**
     * Decodes into `PhotoUploadResponse`, the same type `uploadPhotos` returns, so any change to
     * that type affects both calls. `eid` is required and always sent as a query parameter.
     */
    @GET
    suspend fun fetchPhotosByEid(
        @Url url: String,
        @Query("token") bearerToken: String,
        @Query("eid") eid: String,
        @Header("X-CarbCam-Install-Id") installId: String,
        @Header("X-CarbCam-Tier") tier: String = "free",
        @Header("X-CarbCam-Version") appVersion: String = "",
    ): Response<PhotoUploadResponse>

    /**
     * GET release metadata for self-update. `version` is the installed app
     * version; `variant` and `channel` are optional.
     */
    @GET
    suspend fun checkUpdate(
        @Url url: String,
        @Query("version") version: String,
        @Query("variant") variant: String? = null,
        @Query("channel") channel: String? = null,
    ): Response<UpdateInfo>

    /**
     * No token is sent with this request. `action` defaults to "config", and every header has a
     * default, so the call can be made with just the URL.
     */
    @GET
    suspend fun fetchPackConfig(
        @Url url: String,
        @Query("action") action: String = "config",
        @Header("X-CarbCam-Install-Id") installId: String = "",
        @Header("X-CarbCam-Tier") tier: String = "free",
        @Header("X-CarbCam-Version") appVersion: String = "",
    ): Response<TopupConfigResponse>

    /* ─────────────── Feedback (in-app messaging) ─────────────── */

    /** POST a new feedback message. */
    @Headers("Content-Type: application/json")
    @POST
    suspend fun postFeedback(
        @Url url: String,
        @Query("token") bearerToken: String,
        @Header("X-CarbCam-Install-Id") installId: String,
        @Header("X-CarbCam-Tier") tier: String,
        @Header("X-CarbCam-Version") appVersion: String,
        @Body body: FeedbackPostBody,
    ): Response<FeedbackPostResponse>

    /** Batch status query for the feedback threads listed in [idsCsv]. */
    @GET
    suspend fun getFeedbackStatus(
        @Url url: String,
        @Query("token") bearerToken: String,
        @Query("ids") idsCsv: String,
        @Header("X-CarbCam-Install-Id") installId: String = "",
        @Header("X-CarbCam-Tier") tier: String = "free",
        @Header("X-CarbCam-Version") appVersion: String = "",
        @Header("X-CarbCam-Format") format: String? = null,
    ): Response<List<FeedbackStatusResponse>>

    /** POST a reply to an existing feedback thread. */
    @Headers("Content-Type: application/json")
    @POST
    suspend fun postFeedbackReply(
        @Url url: String,
        @Query("token") bearerToken: String,
        @Header("X-CarbCam-Install-Id") installId: String,
        @Header("X-CarbCam-Tier") tier: String = "free",
        @Header("X-CarbCam-Version") appVersion: String = "",
        @Body body: FeedbackReplyBody,
    ): Response<FeedbackReplyResponse>

    /** Fetch the full feedback thread for [anchorId]. */
    @GET
    suspend fun getFeedbackThread(
        @Url url: String,
        @Query("token") bearerToken: String,
        @Query("id") anchorId: Long,
        @Header("X-CarbCam-Install-Id") installId: String,
        @Header("X-CarbCam-Tier") tier: String = "free",
        @Header("X-CarbCam-Version") appVersion: String = "",
    ): Response<FeedbackThreadResponse>

    /* ─────────────── Cloud sync ─────────────── */

    /** Subscription status as a raw body; the install id is sent both as
     *  query parameter and header. */
    @GET
    suspend fun getSubscriptionStatusRaw(
        @Url url: String,
        @Query("token") bearerToken: String,
        @Query("install") installQuery: String,
        @Query("amv") aiModelsVersion: Int = 0,
        @Header("X-CarbCam-Install-Id") installIdHeader: String,
        @Header("X-CarbCam-Tier") tier: String = "free",
        @Header("X-CarbCam-Version") appVersion: String = "",
        @Header("X-CarbCam-Format") format: String = "v2",
    ): Response<ResponseBody>

    /** Upload meal journal entries. */
    @Headers("Content-Type: application/json")
    @POST
    suspend fun postMealJournal(
        @Url url: String,
        @Query("token") bearerToken: String,
        @Header("X-CarbCam-Install-Id") installId: String,
        @Header("X-CarbCam-Version") appVersion: String = "",
        @Body body: MealJournalPostBody,
    ): Response<ResponseBody>

    /** Fetch meal journal entries since [since], at most [limit]. */
    @GET
    suspend fun getMealJournal(
        @Url url: String,
        @Query("token") bearerToken: String,
        @Query("ns_url") nsUrl: String,
        @Query("since") since: Long,
        @Query("limit") limit: Int = 200,
        @Header("X-CarbCam-Install-Id") installId: String,
        @Header("X-CarbCam-Version") appVersion: String = "",
    ): Response<MealJournalResponse>

    /**
     * Tells the backend that the install id changed from [oldInstallId]
     * to [newInstallId].
     */
    @POST
    suspend fun updateInstallId(
        @Url url: String,
        @Query("token") bearerToken: String,
        @Query("old_install") oldInstallId: String,
        @Query("new_install") newInstallId: String,
        @Header("X-CarbCam-Install-Id") header: String,
        @Header("X-CarbCam-Version") appVersion: String = "",
    ): Response<ResponseBody>

    /**
     * Accuracy event POST.
     */
    @Headers("Content-Type: application/json")
    @POST
    suspend fun postAccuracy(
        @Url url: String,
        @Header("X-CarbCam-Install-Id") installId: String,
        @Header("X-CarbCam-Version") appVersion: String = "",
        @Body request: AccuracyRequest,
    ): Response<ResponseBody>

    /**
     * POST a blood-glucose curve for analysis.
     */
    @POST
    @Headers("Content-Type: application/json")
    suspend fun bgCurveAnalyze(
        @Url url: String,
        @Query("token") token: String,
        @Header("X-CarbCam-Install-Id") installId: String,
        @Header("X-CarbCam-Tier") tier: String,
        @Header("X-CarbCam-Version") appVersion: String,
        @Header("X-CarbCam-Format") format: String = "v2",
        @Header("X-CarbCam-Api-Key") byokKey: String? = null,
        @Header("X-CarbCam-NS-Url") byokHost: String? = null,
        @Header("X-CarbCam-Provider") byokProvider: String? = null,
        @Header("X-CarbCam-Model") byokModel: String? = null,
        @Body body: BgCurveRequest,
    ): Response<BgCurveResponse>

    /* ── Play Billing server-side verification ──
     *
     * Forwards a Play Billing purchase to the backend for verification.
     * Payload types live in [BillingBackendClient].
     */

    @POST
    @Headers("Content-Type: application/json")
    suspend fun verifyGoogleIap(
        @Url url: String,
        @Body body: BillingBackendClient.VerifyGoogleRequest,
    ): BillingBackendClient.VerifyGoogleResponse

    /**
     * Verifies a Play Billing bonus purchase with the backend.
     */
    @POST
    @Headers("Content-Type: application/json")
    suspend fun verifyGoogleBonus(
        @Url url: String,
        @Body body: BillingBackendClient.VerifyGoogleBonusRequest,
    ): BillingBackendClient.VerifyGoogleBonusResponse

    /* ─────────────── Stripe checkout and customer portal ─────────────── */

    /**
     * POST a checkout request; the backend answers with a Stripe URL for the browser. One page
     * serves three operations, told apart by the body's `type`: "pack" (subscription, with `plan`
     * and `quantity` = analyses per month), "topup" (`credits`) and "portal" (customer portal).
     * On an error the body still carries `{ok:false, error}`.
     */
    @Headers("Content-Type: application/json")
    @POST
    suspend fun createCheckout(
        @Url url: String,
        @Query("token") bearerToken: String,
        @Header("X-CarbCam-Install-Id") installId: String,
        @Header("X-CarbCam-Version") appVersion: String = "",
        @Body body: CheckoutRequestBody,
    ): Response<CheckoutResponse>

    /* ─────────────── Purchase history ─────────────── */

    /** Paged purchase history as a raw body. */
    @GET
    suspend fun getPurchaseHistoryRaw(
        @Url url: String,
        @Query("token") bearerToken: String,
        @Query("limit") limit: Int = 50,
        @Query("offset") offset: Int = 0,
        @Header("X-CarbCam-Install-Id") installIdHeader: String,
        @Header("X-CarbCam-Version") appVersion: String = "",
    ): Response<ResponseBody>
}
