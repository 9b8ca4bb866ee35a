/*
 * Holds the serializable body of an analyze request: model, token limit, messages and client
 * install fields, plus optional entry, meal time, image hash and prompt settings.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

/**
 * Property names serve as the JSON keys, so renaming a snake_case field changes the wire format.
 */
@Serializable
data class AnalyzeRequest(
    val model: String,
    val max_tokens: Int,
    val messages: List<AnalyzeMessage>,
    val cc_install: String,
    val cc_tier: String,
    val cc_version: String,
    val entry_id: String? = null,
    val eid: String? = null,
    val meal_time: String? = null,
    val system: String? = null,
    val image_only_sha512: String? = null,
    val image_only_sha512s: List<String>? = null,
    val phash: String? = null,
    val phashes: List<String>? = null,
    val prompt_params: AnalyzePromptParams? = null,
)
