/*
 * Serializable record pairing an integer index with an error string; both fields are required.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class PhotoUploadError(val index: Int, val error: String)
