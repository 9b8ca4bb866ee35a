/*
 * Saves a freshly captured photo to the gallery and logs the start and the outcome; only a failure
 * reaches the user, as a warning toast.
 */
package de.be10.carbcam.ui.scan

import android.content.Context
import android.net.Uri

import de.be10.carbcam.CarbCamApp
import de.be10.carbcam.util.I18n

/** Speichert eine gerade geschossene Aufnahme in der Galerie. */
internal suspend fun saveCapturedToGallery(app: CarbCamApp, uri: Uri, context: Context) {
    app.container.logRepository.info("Gallery-Save", "Start: ${uri.lastPathSegment}")
    // On success, the stored URI is logged, cut to 120 characters.
    when (val saved = saveUriToGallery(context, uri)) {
        is GallerySaveResult.Ok -> app.container.logRepository.info(
            "Gallery-Save OK",
            saved.uri.toString().take(120),
        )
        is GallerySaveResult.Err -> {
            // The detailed reason goes only to the log; the toast shows a fixed localized text.
            app.container.logRepository.warn("Gallery-Save fehlgeschlagen", saved.reason)
            app.container.toastBus.warn(I18n.gallerySaveFailed)
        }
    }
}
