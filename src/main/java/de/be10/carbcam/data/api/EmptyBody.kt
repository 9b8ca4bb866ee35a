package de.be10.carbcam.data.api

import kotlinx.serialization.Serializable

/**
 * Empty JSON body (`{}`) for POST endpoints that take no parameters.
 */
@Serializable
class EmptyBody
