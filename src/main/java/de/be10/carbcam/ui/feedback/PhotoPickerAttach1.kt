/*
 * Resizes a picked image and attaches it to the feedback view model as a JPEG data URI.
 */
package de.be10.carbcam.ui.feedback

import android.content.Context
import android.net.Uri

private suspend fun photoPickerAttach1(
    photoCtx: Context, uri: Uri, vm: de.be10.carbcam.viewmodel.FeedbackViewModel,
) {
    // Nothing is attached if the resize yields null.
    val res = de.be10.carbcam.util.ImageResize.fromUri(photoCtx, uri) ?: return
    vm.attachGeneralPhoto("data:image/jpeg;base64,${res.base64}")
}
