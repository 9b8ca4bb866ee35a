/*
 * Sends one bgCurveAnalyze request through the repository's proxy API with the install ID, the
 * caller's key, host, provider and model, and the request body. invoke returns the raw Retrofit
 * response.
 */
package de.be10.carbcam.data.repository

import de.be10.carbcam.shared.api.BgCurveRequest
import de.be10.carbcam.shared.api.BgCurveResponse
import de.be10.carbcam.util.AppVersion

import retrofit2.Response

private class BgCurveV2ProxyCall(
    private val repository: AnalyzeRepository,
    private val installId: String,
    private val userApiKey: String,
    private val nsUrlHeader: String,
    private val providerHeader: String,
    private val modelHeader: String,
    private val reqBody: BgCurveRequest
) {
    /**
     * The user values are passed by name, so nsUrlHeader goes in as byokHost. Only the leading
     * fixed values depend on position.
     */
    suspend operator fun invoke(): Response<BgCurveResponse> = repository.proxyApi.bgCurveAnalyze(
        "https://analyzer.example/de/carbcam-bg-curve.html",
        "PROXY_APP_KEY_PLACEHOLDER",
        installId,
        "free",
        AppVersion.current,
        byokKey = userApiKey,
        byokHost = nsUrlHeader,
        byokProvider = providerHeader,
        byokModel = modelHeader,
        body = reqBody
    )
}
