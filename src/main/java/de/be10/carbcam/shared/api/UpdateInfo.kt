/*
 * Holds update metadata decoded with kotlinx.serialization; each field is nullable and defaults to
 * null, so a missing key decodes as null.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

/**
 * By default the property names, including the snake_case ones, are the serialized keys.
 */
@Serializable
data class UpdateInfo(
    val version: String? = null,
    val url: String? = null,
    val versionCode: Int? = null,
    val size: Long? = null,
    val uploaded_at: String? = null,
    val min_version: String? = null,
    val min_version_ios: String? = null,
    val min_version_android: String? = null,
    val pack_tiers: List<PackTierWire>? = null,
)
