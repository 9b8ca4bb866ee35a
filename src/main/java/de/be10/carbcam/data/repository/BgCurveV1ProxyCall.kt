package de.be10.carbcam.data.repository

import de.be10.carbcam.shared.api.AnalyzeProxyResponse
import de.be10.carbcam.shared.api.AnalyzeRequest
import de.be10.carbcam.util.AppVersion

import retrofit2.Response

private class BgCurveV1ProxyCall(
    private val repository: AnalyzeRepository,
    private val installId: String,
    private val userApiKey: String,
    private val nsUrlHeader: String,
    private val providerHeader: String,
    private val modelHeader: String,
    private val body: AnalyzeRequest
) {
    /**
     * Passes only the leading headers. The parameters it skips must have defaults in analyze,
     * which is why the body is passed by name.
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
        body = body
    )
}
