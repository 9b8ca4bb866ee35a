/*
 * Serializable wrapper for a food search reply; foods is null when the field is absent.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

@Serializable data class UsdaSearchResponse(val foods: List<UsdaFood>? = null)
