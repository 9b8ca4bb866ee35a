/*
 * Holds the server URLs as compile-time strings. BASE is built from HOST, and each page constant
 * is built from BASE, so changing HOST moves all of them at once. The constants only cover the
 * German path, while langPath builds the same page under any language segment. The object keeps no
 * state, and langPath does no checks, so an empty or slash-containing lang ends up verbatim in the
 * URL.
 */
package de.be10.carbcam.shared.api

/**
 * Server-Endpunkte der App. Die festen Konstanten zeigen auf den
 * deutschen Pfad (/de/); andere Sprachen ueber [langPath].
 */
object CarbCamEndpoints {

    /**
     * HOST has no trailing slash because BASE and langPath insert the slash themselves; adding one
     * here would give a double slash in every URL.
     */
    const val HOST = "https://backend.example"

    /** Basis-Pfad der Endpunkte (Deutsch). */
    const val BASE = "$HOST/de"

    /** Wert fuer den X-CarbCam-Token Header. */
    const val TOKEN_V2 = "REPLACE_WITH_TOKEN_V2"

    const val TOKEN = "REPLACE_WITH_TOKEN"

    const val ANALYZE = "$BASE/carbcam-analyze.html"

    const val PRECHECK = "$BASE/carbcam-check.html"
    const val PREUPLOAD = "$BASE/carbcam-preupload.html"

    /**
     * This is the page whose answer ByokVerifyResponse describes, and all of that class's fields
     * default to null.
     */
    const val BYOK_VERIFY = "$BASE/carbcam-byok-verify.html"
    const val REFINE = "$BASE/carbcam-refine.html"

    const val MEAL_JOURNAL = "$BASE/carbcam-meal-journal.html"

    const val REFERRAL_CLAIM = "$BASE/carbcam-referral-claim.html"

    const val FEEDBACK = "$BASE/carbcam-feedback.html"

    const val FEEDBACK_STATUS = "$BASE/carbcam-feedback-status.html"

    /** Verifikation von In-App-Kaeufen (Apple / Google). */
    const val IAP_APPLE_VERIFY  = "$BASE/carbcam-iap-apple-verify.html"
    const val IAP_GOOGLE_VERIFY = "$BASE/carbcam-iap-google-verify.html"

    const val PURCHASES = "$BASE/carbcam-purchases.html"

    /**
     * Endpunkt-URL fuer eine bestimmte Sprache. Beispiel
     * `langPath("en", "carbcam-analyze.html")`
     * → `https://backend.example/en/carbcam-analyze.html`.
     */
    fun langPath(lang: String, page: String) = "$HOST/$lang/$page"

    /**
     * Since these are const, the German path is fixed at compile time; for another language, pass
     * the same file name to langPath, e.g. langPath("en", "carbcam-confirm.html").
     */
    const val CONFIRM = "$BASE/carbcam-confirm.html"

    const val UPDATE_INSTALL = "$BASE/carbcam-update-install.html"

    const val SHARE = "$BASE/carbcam-share.html"

    const val FEEDBACK_THREAD = "$BASE/carbcam-feedback-thread.html"

    const val FEEDBACK_REPLY  = "$BASE/carbcam-feedback-reply.html"

    const val REFERRAL_CODE = "$BASE/carbcam-referral-code.html"
    const val PHOTOS = "$BASE/carbcam-photos.html"
    const val ACCURACY = "$BASE/carbcam-accuracy.html"
    const val BG_CURVE = "$BASE/carbcam-bg-curve.html"
    const val TERMS = "$BASE/carbcam-terms.html"
    const val PRIVACY = "$BASE/carbcam-privacy.html"
    const val DISCLAIMER = "$BASE/carbcam-disclaimer.html"

    /** Update-Check. */
    const val UPDATE = "$BASE/getupdate.html"
}
