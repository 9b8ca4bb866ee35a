/*
 * After 1.5 seconds, hides the referral copied toast by clearing its visibility flag.
 */
package de.be10.carbcam.ui.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun CoroutineScope.resetReferralCopiedToast(copiedToastVisible: MutableState<Boolean>) {
    delay(1500)
    copiedToastVisible.value = false
}
