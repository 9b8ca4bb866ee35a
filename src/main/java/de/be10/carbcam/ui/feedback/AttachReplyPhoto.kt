/*
 * Turns a picked image into a JPEG data URI and stores it in the given reply photo state.
 */
package de.be10.carbcam.ui.feedback

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

private suspend fun attachReplyPhoto(
    replyPhotoCtx: Context, uri: Uri, replyPhotoState: MutableState<String>,
) {
    // A null result from the resize ends the call, so the previously stored photo stays as it was.
    val res = de.be10.carbcam.util.ImageResize.fromUri(
        replyPhotoCtx, uri,
    ) ?: return
    var replyPhoto by replyPhotoState
    replyPhoto = "data:image/jpeg;base64,${res.base64}"
}
