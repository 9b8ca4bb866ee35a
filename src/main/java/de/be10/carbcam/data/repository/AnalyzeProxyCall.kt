/*
 * Sends one analyze request through the repository's proxy API, pairing the caller's install ID,
 * key and header values with the request body. The constructor only stores these values, and each
 * invoke call runs the suspend request and returns the raw Retrofit response.
 */
package de.be10.carbcam.data.repository

import de.be10.carbcam.shared.api.AnalyzeProxyResponse
import de.be10.carbcam.shared.api.AnalyzeRequest
import de.be10.carbcam.util.AppVersion

import retrofit2.Response

private class AnalyzeProxyCall(
    private val repository: AnalyzeRepository,
    private val installId: String,
    private val userApiKey: String,
    private val nsUrlHeader: String,
    private val providerHeader: String,
    private val modelHeader: String,
    private val noCacheHeader: String,
    private val leanHeader: String,
    private val splitHeader: String,
    private val preFoodsHeader: String,
    private val preanalyseHeader: String,
    private val request: AnalyzeRequest
) {
    /**
     * Arguments are positional, so they must keep the order of analyze's parameters. The fourth
     * and fifth slots carry a fixed plan name and the current app version.
     */
    suspend operator fun invoke(): Response<AnalyzeProxyResponse> = repository.proxyApi.analyze(
        "https://analyzer.example/de/carbcam-analyze.html",
        "PROXY_APP_KEY_PLACEHOLDER",
        installId,
        "free",
        AppVersion.current,
        userApiKey,
        nsUrlHeader,
        providerHeader,
        modelHeader,
        noCacheHeader,
        leanHeader,
        splitHeader,
        preFoodsHeader,
        preanalyseHeader,
        request
    )
}
