/*
 * Draws the read-aloud button's icon, swapping between a speaker and a stop symbol according to a
 * shared speaking flag.
 */
package de.be10.carbcam.ui.verlauf

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n

/** Read-aloud button icon; shows a stop icon while speaking. */
internal class ReadAloudIcon(
    private val isSpeaking: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading isSpeaking.value here registers a snapshot read, so any change to the flag
        // recomposes this icon and swaps the symbol.
        Icon(
            imageVector = if (isSpeaking.value) Icons.Default.Stop else Icons.AutoMirrored.Filled.VolumeUp,
            contentDescription = I18n.readAloud,
            tint = CarbCamColors.accentBright,
        )
    }
}
