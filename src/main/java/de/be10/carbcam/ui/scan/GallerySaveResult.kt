package de.be10.carbcam.ui.scan

import android.net.Uri

/** Result of saving a photo to the device gallery. */
internal sealed class GallerySaveResult {
    /** Saved; [uri] points at the saved image. */
    data class Ok(val uri: Uri) : GallerySaveResult()

    /** Saving failed. [reason] describes the failure, [cause] is the underlying error if any. */
    data class Err(val reason: String, val cause: Throwable? = null) : GallerySaveResult()
}
