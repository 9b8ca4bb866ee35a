package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class BgCurveRequest(
    val install_id: String,
    val meal_created_at_ms: Long,
    val bg_samples: List<BgCurveSample>,
    val context: BgCurveContext,
    val lang: String? = null,
    val doctor_mode: Boolean? = null,
    val ns_profile: BgCurveNsProfile? = null,
    val ns_treatments: List<BgCurveTreatment>? = null,
    val similar_meals: List<BgCurveSimilarMeal>? = null,
    /** When set, send a daily curve and ask for daily insights. */
    val day_mode: Boolean? = null,
    /** Pre-computed findings to enrich daily insights. */
    val computed_findings: BgCurveComputedFindings? = null,
    /** When set, send many days of curves and ask for a coaching report. */
    val period_mode: Boolean? = null,
    val period_findings: BgCurvePeriodFindings? = null,
    /** When set, this request is for a photo prediction — no real curve yet. */
    val scan_prediction: Boolean? = null,
    /** Recent declared corrections to anchor the prediction model. */
    val correction_history: List<BgCurveCorrectionSample>? = null,
)
