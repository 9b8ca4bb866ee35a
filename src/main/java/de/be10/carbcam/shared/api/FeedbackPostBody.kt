package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

/**
 * Feedback POST body. [ns_url] is a required, non-nullable field, so it is
 * always serialized.
 */
@Serializable
data class FeedbackPostBody(
    val _token: String,
    val app_version: String,
    val install_id: String,
    val tier: String,
    val ns_url: String,
    val ns_units: String,
    val meal_time: String,
    val ai_carbs: Double,
    val user_carbs: Double? = null,
    val uploaded_carbs: Double,
    val upload_source: String,
    val foods: List<FeedbackFood>,
    val note: String,
    val reply_email: String? = null,
    val photo_base64: String? = null,
    val photo_ids: List<String>? = null,
    val debug_log: List<LogLineWire>,
    val screen_size: String,
    // Optional link to an earlier report; left out of the output while null.
    val update_of: Long? = null,
    // Optional extra log lines; left out of the output while null.
    val previous_logs: List<LogLineWire>? = null,
)
