package de.be10.carbcam.ui.components

import android.util.Base64

/**
 * Model for Coil's AsyncImage: a "data:<mime>;base64,<data>" URL becomes the decoded bytes,
 * anything else (http/file/content URL) is returned unchanged. Undecodable base64 also falls
 * back to the string, so Coil reports the error instead of the UI crashing.
 */
fun dataUrlToModel(url: String): Any {
    if (!url.startsWith("data:")) return url
    val comma = url.indexOf(',')
    if (comma < 0 || !url.substring(0, comma).endsWith(";base64")) return url
    return try {
        Base64.decode(url.substring(comma + 1), Base64.DEFAULT)
    } catch (e: IllegalArgumentException) {
        url
    }
}
