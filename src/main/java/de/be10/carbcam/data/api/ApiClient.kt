package de.be10.carbcam.data.api

import de.be10.carbcam.BuildConfig
import de.be10.carbcam.util.AppVersion
import java.net.Inet6Address
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import okhttp3.Dispatcher
import okhttp3.Dns
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Central OkHttp + Retrofit factory. All Retrofit services share one client.
 *
 * — Log interceptor: HEADERS in debug builds, BASIC in release.
 */
object ApiClient {

    /**
     * Context for the diagnostic headers. The interceptor only sets headers on requests to our own
     * backends — external APIs (USDA, OFF) stay untouched.
     */
    data class RequestContext(
        val installId: String,
        /** NS URL sent as diagnostic header. */
        val nsUrl: String,
    )

    /**
     * Written by the app and read on OkHttp worker threads, so each request sees the latest value.
     * Null skips the Install-Id and NS-Url headers.
     */
    @Volatile
    var currentContext: RequestContext? = null

    /**
     * Unknown response fields are ignored. Default-valued and null properties are left out of
     * request bodies.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = false
        explicitNulls = false
    }

    @OptIn(ExperimentalSerializationApi::class)
    private val converterFactory = json.asConverterFactory("application/json".toMediaType())

    private val logger = HttpLoggingInterceptor().apply {
        level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.HEADERS
        else HttpLoggingInterceptor.Level.BASIC
        // The token is masked even when debug logging prints headers.
        redactHeader("X-CarbCam-Token")
    }

    /**
     * Added before the logger, so logged requests already carry the injected headers.
     */
    private val carbcamHeaderInterceptor = Interceptor { chain ->
        val orig = chain.request()
        val host = orig.url.host
        // Hosts must match exactly. Any other host, subdomains included, gets the request
        // unchanged.
        if (host != "ns.backend.example" && host != "app.backend.example") {
            chain.proceed(orig)
        } else {
            val builder = orig.newBuilder()
            // Every header below is set only when the caller left it blank, so caller-supplied
            // values win.
            if (orig.header("X-CarbCam-Version").isNullOrBlank()) {
                builder.header("X-CarbCam-Version", AppVersion.current)
            }
            if (orig.header("X-CarbCam-Tier").isNullOrBlank()) {
                // Default tier unless the caller set one.
                builder.header("X-CarbCam-Tier", "free")
            }
            // Diagnostic headers: Platform is constant (Android app), Country from system locale,
            // Env from BuildConfig.DEBUG, Install-Id/NS-Url from currentContext.
            if (orig.header("X-CarbCam-Platform").isNullOrBlank()) {
                builder.header("X-CarbCam-Platform", "android")
            }
            // Gate token — only sent to our own backends (host filter above).
            if (orig.header("X-CarbCam-Token").isNullOrBlank()) {
                builder.header("X-CarbCam-Token", "YOUR_GATE_TOKEN")
            }
            val country = Locale.getDefault().country
            // The locale country may be empty or a three-digit region code such as "419". Only
            // two-letter codes are sent.
            if (orig.header("X-CarbCam-Country").isNullOrBlank() && country.length == 2) {
                builder.header("X-CarbCam-Country", country)
            }
            if (orig.header("X-CarbCam-Env").isNullOrBlank()) {
                builder.header("X-CarbCam-Env", if (BuildConfig.DEBUG) "dev" else "production")
            }
            // The context is read once here, so both headers come from the same snapshot.
            currentContext?.let { ctx ->
                if (orig.header("X-CarbCam-Install-Id").isNullOrBlank() && ctx.installId.isNotBlank()) {
                    builder.header("X-CarbCam-Install-Id", ctx.installId)
                }
                if (orig.header("X-CarbCam-NS-Url").isNullOrBlank() && ctx.nsUrl.isNotBlank()) {
                    builder.header("X-CarbCam-NS-Url", ctx.nsUrl)
                }
            }
            chain.proceed(builder.build())
        }
    }

    // DNS order: IPv4 addresses before IPv6 ones.
    private val preferIpv4Dns = object : Dns {
        // sortedBy is stable and false sorts before true, so IPv4 comes first and each family
        // keeps the system order.
        @Throws(UnknownHostException::class)
        override fun lookup(hostname: String): List<InetAddress> =
            Dns.SYSTEM.lookup(hostname).sortedBy { it is Inet6Address }
    }

    /**
     * OkHttp's defaults are 64 total and 5 per host. This allows 16 parallel calls to one backend.
     */
    private val scanDispatcher = Dispatcher().apply {
        maxRequests = 32
        maxRequestsPerHost = 16
    }

    /**
     * Shared client for all Retrofit services.
     */
    internal val client: OkHttpClient =
        OkHttpClient.Builder()
            .dispatcher(scanDispatcher)
            .dns(preferIpv4Dns)
            .addInterceptor(carbcamHeaderInterceptor)
            .addInterceptor(logger)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()

    /**
     * The base is unroutable, so both services built on it must pass an absolute URL per call.
     */
    private val nsRetrofit: Retrofit =
        Retrofit.Builder()
            .baseUrl("https://invalid.local/")
            .client(client)
            .addConverterFactory(converterFactory)
            .build()

    /** Nightscout instance — placeholder base, the real URL is passed per call. */
    val nightscoutApi: NightscoutApi by lazy { nsRetrofit.create(NightscoutApi::class.java) }

    /** CarbCam backend endpoints. */
    val carbCamProxyApi: CarbCamProxyApi by lazy { nsRetrofit.create(CarbCamProxyApi::class.java) }

    private val offRetrofit: Retrofit =
        Retrofit.Builder()
            .baseUrl("https://world.openfoodfacts.org/")
            .client(client)
            .addConverterFactory(converterFactory)
            .build()

    /** OpenFoodFacts — base fixed. */
    val openFoodFactsApi: OpenFoodFactsApi by lazy { offRetrofit.create(OpenFoodFactsApi::class.java) }

    /**
     * Because this host passes the header filter, USDA calls also receive the gate token and
     * diagnostic headers.
     */
    private val usdaRetrofit: Retrofit =
        Retrofit.Builder()
            .baseUrl("https://ns.backend.example/")   // our backend proxy
            .client(client)
            .addConverterFactory(converterFactory)
            .build()

    /** USDA FoodData — proxied via our backend. */
    val usdaFoodApi: UsdaFoodApi by lazy { usdaRetrofit.create(UsdaFoodApi::class.java) }
}
