package de.be10.carbcam.viewmodel

import android.net.Uri

import de.be10.carbcam.data.repository.PreUploadRepository
import de.be10.carbcam.shared.api.PreuploadResponse
import de.be10.carbcam.viewmodel.ScanViewModel.UploadState

import kotlinx.coroutines.flow.update

/** Pre-Upload-Worker: lädt das Foto zum Backend, bekommt einen Token
 *  und hinterlegt ihn im Bild→Token-Cache. */
internal suspend fun ScanViewModel.startBackgroundPreUpload(repository: PreUploadRepository, uri: Uri) {
    // If the image left imageUris while the upload ran, both branches leave state unchanged and
    // store nothing for it. expires_in counts seconds: 600 gives an expiry 600,000 ms from now.
    repository.uploadImage(uri).fold(
        onSuccess = { pre: PreuploadResponse ->
            // Token-Expiry: ExpiresAt = jetzt + expires_in.
            val expiryMs = System.currentTimeMillis() + pre.expires_in * 1000L
            _state.update { s -> if (uri !in s.imageUris) s else s.copy(
                imageTokens = s.imageTokens + (uri to UploadState.Ready(pre.token, expiryMs)),
            ) }
        },
        onFailure = { e ->
            // Schlug Pre-Upload fehl, bleibt der Token-State auf Failed.
            _state.update { s -> if (uri !in s.imageUris) s else s.copy(
                imageTokens = s.imageTokens + (uri to UploadState.Failed),
            ) }
            logRepository.warn("Upload: PreUpload Background", "uri=$uri err=${e.message?.take(120)}")
        },
    )
}
