/*
 * Runs the image quality check on the first picked image only and shows any returned hint as a
 * warning toast.
 */
package de.be10.carbcam.ui.scan

import android.content.Context
import android.net.Uri

import de.be10.carbcam.CarbCamApp
import de.be10.carbcam.util.ImageResize

/**
 * Qualitäts-Check des ersten ausgewählten Bildes.
 */
internal suspend fun checkPickedQuality(context: Context, uris: List<Uri>, app: CarbCamApp) {
    // The list must not be empty, since first() throws on an empty list.
    val uri = uris.first()
    ImageResize.checkQuality(context, uri)?.let { hint ->
        app.container.toastBus.warn(hint)
    }
}
