/*
 * Renders a secondary button with the localized subscription-and-credits label; clicking it passes
 * the "subscription" route to the caller's navigate callback.
 */
package de.be10.carbcam.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import de.be10.carbcam.ui.components.CarbCamSecondaryButton
import de.be10.carbcam.util.I18n

@Composable
internal fun ColumnScope.AboManageButton(onNavigate: (String) -> Unit) {
    CarbCamSecondaryButton(
        I18n.manageSubAndCredits,
        onClick = { onNavigate("subscription") },
    )
}
