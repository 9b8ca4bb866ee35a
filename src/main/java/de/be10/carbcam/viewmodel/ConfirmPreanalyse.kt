/*
 * Passes the SHA-512 key straight to the repository's preanalysis confirmation.
 */
package de.be10.carbcam.viewmodel

internal suspend fun ScanViewModel.confirmPreanalyse(sha512: String) {
    analyzeRepository.confirmPreanalyse(sha512)
}
