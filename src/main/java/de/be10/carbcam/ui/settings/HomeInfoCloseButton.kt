/*
 * A text button that sets homeInfoOpen to false when tapped. Its label comes from the caller.
 */
package de.be10.carbcam.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun HomeInfoCloseButton(
    homeInfoOpen: MutableState<Boolean>,
    content: @Composable RowScope.() -> Unit,
) {
  TextButton(
    onClick = { homeInfoOpen.value = false },
    content = content,
  )
}
