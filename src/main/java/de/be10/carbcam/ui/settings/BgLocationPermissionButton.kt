/*
 * A text button whose tap first clears the shared pending flag, then asks the system for the
 * background location permission through the given launcher. The caller supplies the label.
 */
package de.be10.carbcam.ui.settings

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun BgLocationPermissionButton(
    bgLocLauncher: ManagedActivityResultLauncher<String, Boolean>,
    pendingBgLocLaunch: MutableState<Boolean>,
    content: @Composable RowScope.() -> Unit,
) {
  TextButton(
    onClick = {
      pendingBgLocLaunch.value = false
      bgLocLauncher.launch("android.permission.ACCESS_BACKGROUND_LOCATION")
    },
    content = content,
  )
}
