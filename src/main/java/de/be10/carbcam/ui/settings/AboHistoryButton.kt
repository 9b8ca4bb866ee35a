/*
 * Renders a secondary button with the localized details-and-history label that passes the
 * "subscription-history" route to the caller's navigate callback when clicked.
 */
package de.be10.carbcam.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import de.be10.carbcam.ui.components.CarbCamSecondaryButton
import de.be10.carbcam.util.I18n

@Composable
internal fun ColumnScope.AboHistoryButton(onNavigate: (String) -> Unit) {
    CarbCamSecondaryButton(
        I18n.detailsAndHistory,
        onClick = { onNavigate("subscription-history") },
    )
}
