/*
 * Collects HTTP header names and a few fixed header values as compile-time constants, with no
 * state or behaviour. Every H_ name starts with the X-CarbCam- prefix. The values at the end
 * belong to particular headers; for example, ENV_PRODUCTION and ENV_DEV are the two values named
 * for H_ENV.
 */
package de.be10.carbcam.shared.api

/**
 * Alle X-CarbCam-* HTTP-Header und ihre festen Werte zentral gesammelt.
 */
object CarbCamHeaders {

    // ── Authentifizierung + Tier ────────────────────────────────────────────
    const val H_API_KEY = "X-CarbCam-Api-Key"

    /**
     * The CarbCamEndpoints comment names TOKEN_V2 as the value for this header.
     */
    const val H_TOKEN = "X-CarbCam-Token"

    /** Account-Tier. */
    const val H_TIER = "X-CarbCam-Tier"

    const val H_SUBSCRIPTION = "X-CarbCam-Subscription"

    /** Install-ID (pro Geraet). */
    const val H_INSTALL_ID = "X-CarbCam-Install-Id"

    // ── Feature-Modes ───────────────────────────────────────────────────────
    const val H_PRE_FOODS = "X-CarbCam-Pre-Foods"

    const val H_SPLIT = "X-CarbCam-Split"

    const val H_PROVIDER = "X-CarbCam-Provider"
    const val H_MODEL = "X-CarbCam-Model"
    const val H_COUNTRY = "X-CarbCam-Country"

    const val H_PHOTO_ID = "X-CarbCam-Photo-Id"

    const val H_NO_CACHE = "X-CarbCam-No-Cache"

    const val H_LEAN = "X-CarbCam-Lean"

    /**
     * The only value defined here for this header is FORMAT_V2 below.
     */
    const val H_FORMAT = "X-CarbCam-Format"

    const val H_NS_URL = "X-CarbCam-NS-Url"

    /** Wert fuer [H_FORMAT]. */
    const val FORMAT_V2 = "v2"

    // ── Platform + Versioning ───────────────────────────────────────────────
    const val H_PLATFORM = "X-CarbCam-Platform"
    const val H_VERSION = "X-CarbCam-Version"

    /** Run-Environment, Werte: "production" oder "dev". */
    const val H_ENV = "X-CarbCam-Env"

    const val H_CACHE_HIT = "X-CarbCam-Cache-Hit"

    const val H_CACHE_SRC = "X-CarbCam-Cache-Source"

    const val H_REFINE = "X-CarbCam-Refine"

    const val H_PREANALYSE = "X-CarbCam-Preanalyse"

    // ── Header-Werte ────────────────────────────────────────────────────────
    const val ENV_PRODUCTION = "production"
    /**
     * These are plain strings with no validation, so a caller could send other text under the same
     * header; only these are defined here.
     */
    const val ENV_DEV = "dev"
    const val PLATFORM_IOS = "ios"
    const val PLATFORM_ANDROID = "android"
    const val TIER_FREE = "free"
}
