/*
 * Sends Google Play purchase tokens to the backend for verification through the proxy API and
 * returns the backend's verdict. There is one path for the subscription and one for a one-time
 * bonus product. Each path builds a request, calls the proxy, and returns the decoded response. An
 * HTTP error becomes the error body decoded into the same response type. Any other failure, or an
 * error body that is blank or cannot be decoded, becomes null.
 */
package de.be10.carbcam.billing

import de.be10.carbcam.data.api.CarbCamProxyApi
import de.be10.carbcam.data.repository.LogRepository
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import retrofit2.HttpException

/**
 * Client for the backend's Google Play purchase verification endpoint.
 *
 * Failures are logged and reported as a `null` result instead of being thrown.
 */
class BillingBackendClient(
    private val proxyApi: CarbCamProxyApi,
    private val log: LogRepository?,
) {

    /**
     * The product id sent is always the fixed subscription id. The caller picks only the base
     * plan.
     */
    suspend fun verifyGoogle(
        installId: String,
        purchaseToken: String,
        basePlanId: String,
        packageName: String,
    ): VerifyGoogleResponse? {
        return try {
            proxyApi.verifyGoogleIap(
                "https://billing.example/de/iap-google-verify.html",
                VerifyGoogleRequest(
                    installId = installId,
                    purchaseToken = purchaseToken,
                    productId = "de.be10.carbcam.sub",
                    basePlanId = basePlanId,
                    packageName = packageName,
                ),
            )
        } catch (e: HttpException) {
            // Reading the error body can itself throw. runCatching turns that into a null body, so
            // the method returns null.
            val body = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
            log?.warn("BillingBackend: verify-google HTTP ${e.code()} body=$body")
            // An error response may still carry a typed body describing the failure.
            if (!body.isNullOrBlank()) {
                // Unknown keys are ignored, so extra fields in the error body do not break
                // decoding. ok has no default, so a body without it fails to decode, logs a
                // warning and yields null.
                runCatching { Json { ignoreUnknownKeys = true }.decodeFromString<VerifyGoogleResponse>(body) }
                    .onFailure { log?.warn("BillingBackend: verify-google error-body decode failed: ${it.message}") }
                    .getOrNull()
            } else null
        } catch (e: Exception) {
            log?.error("BillingBackend: verify-google network ${e.message}")
            null
        }
    }

    @Serializable
    data class VerifyGoogleRequest(
        @SerialName("install_id") val installId: String,
        @SerialName("purchase_token") val purchaseToken: String,
        @SerialName("product_id") val productId: String,
        @SerialName("base_plan_id") val basePlanId: String,
        @SerialName("package_name") val packageName: String,
    )

    /**
     * Every field except ok is nullable with a null default, so a sparse success or error body
     * still decodes.
     */
    @Serializable
    data class VerifyGoogleResponse(
        val ok: Boolean,
        val provider: String? = null,
        val plan: String? = null,
        @SerialName("product_id") val productId: String? = null,
        @SerialName("monthly_limit") val monthlyLimit: Int? = null,
        val status: String? = null,
        @SerialName("is_trial") val isTrial: Boolean? = null,
        @SerialName("trial_scan_cap") val trialScanCap: Int? = null,
        @SerialName("current_period_start") val currentPeriodStart: String? = null,
        @SerialName("current_period_end") val currentPeriodEnd: String? = null,
        val error: String? = null,
        @SerialName("active_provider") val activeProvider: String? = null,
    )

    /**
     * Verifies a one-time bonus product purchase with the backend.
     */
    suspend fun verifyGoogleBonus(
        installId: String,
        purchaseToken: String,
        bonusProductId: String,
        packageName: String,
    ): VerifyGoogleBonusResponse? {
        /**
         * Unlike verifyGoogle, the caller supplies the product id here.
         */
        return try {
            proxyApi.verifyGoogleBonus(
                "https://billing.example/de/iap-google-verify.html",
                VerifyGoogleBonusRequest(
                    installId = installId,
                    purchaseToken = purchaseToken,
                    productId = bonusProductId,
                    packageName = packageName,
                ),
            )
        } catch (e: HttpException) {
            val body = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
            log?.warn("BillingBackend: verify-google-bonus HTTP ${e.code()} body=$body")
            // A blank or null body gives null. A body that fails to decode is dropped without a
            // log line.
            body?.takeIf { it.isNotBlank() }?.let {
                runCatching { Json { ignoreUnknownKeys = true }.decodeFromString<VerifyGoogleBonusResponse>(it) }
                    .getOrNull()
            }
        } catch (e: Exception) {
            log?.error("BillingBackend: verify-google-bonus network ${e.message}")
            null
        }
    }

    @Serializable
    data class VerifyGoogleBonusRequest(
        @SerialName("install_id") val installId: String,
        @SerialName("purchase_token") val purchaseToken: String,
        @SerialName("product_id") val productId: String,
        @SerialName("package_name") val packageName: String,
    )

    /**
     * Every field has a default, so an error body like {"error":"x"} decodes to ok=false,
     * creditsAdded=0 and bonusBalance=0 rather than failing.
     */
    @Serializable
    data class VerifyGoogleBonusResponse(
        val ok: Boolean = false,
        val provider: String? = null,
        val plan: String? = null,
        @SerialName("product_id") val productId: String? = null,
        @SerialName("credits_added") val creditsAdded: Int = 0,
        @SerialName("bonus_balance") val bonusBalance: Int = 0,
        @SerialName("already_credited") val alreadyCredited: Boolean = false,
        val error: String? = null,
    )

}
