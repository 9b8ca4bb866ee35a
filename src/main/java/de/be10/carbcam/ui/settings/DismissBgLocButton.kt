/*
 * A text button whose tap only clears the shared pending flag and requests no permission. Its
 * label comes from the caller.
 */
package de.be10.carbcam.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun DismissBgLocButton(
    pendingBgLocLaunch: MutableState<Boolean>,
    content: @Composable RowScope.() -> Unit,
) {
  TextButton(
    onClick = { pendingBgLocLaunch.value = false },
    content = content,
  )
}
