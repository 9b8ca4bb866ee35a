/*
 * Full-screen Compose prompt that collects an e-mail address and hands it to the caller. The typed
 * text lives in remembered local state and is trimmed on every edit. The primary button passes
 * that text to onDone once it holds both "@" and ".". isNsConfigured picks the hint text and,
 * together with a non-null onSkip, decides whether a skip option is shown.
 */
package de.be10.carbcam.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n

/** Screen that asks for a recovery e-mail address. */
@Composable
fun RecoveryEmailScreen(
    isNsConfigured: Boolean = false,
    onDone: (email: String) -> Unit,
    onSkip: (() -> Unit)? = null,
) {
    // Starts empty, so the primary button begins disabled. It is kept across recompositions but
    // not across a recreated composition.
    var email by remember { mutableStateOf("") }
    // Remembered so the background clickable gets the same source on every recomposition.
    val interactionSource = remember { MutableInteractionSource() }

    // Fills the screen and centres the column. Its no-op clickable catches taps that miss the
    // column's controls.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(CarbCamColors.background)
            // Consumes taps on the background without a ripple
            .clickable(
                interactionSource = interactionSource,
                indication = null,
            ) { },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(text = "📧", fontSize = 48.sp)
            Text(
                text = I18n.recoveryEmailTitle,
                color = CarbCamColors.textPrimary,
                fontSize = 22.sp,
                fontWeight = FontWeight.Black,
            )
            // The hint wording depends only on isNsConfigured and does not check whether onSkip
            // was given.
            Text(
                text = if (isNsConfigured) I18n.recoveryEmailHintWithNs
                else I18n.recoveryEmailHintNoNs,
                color = CarbCamColors.textMuted,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 8.dp),
            )

            Spacer(modifier = Modifier.height(4.dp))

            CarbCamTextField(
                value = email,
                onValueChange = { email = it.trim() },
                placeholder = "deine@email.de",
            )

            Spacer(modifier = Modifier.height(4.dp))

            CarbCamPrimaryButton(
                text = I18n.next,
                onClick = { onDone(email) },
                enabled = email.contains("@") && email.contains("."),
            )

            // Both conditions are needed. With isNsConfigured true but onSkip null, the only way
            // forward is a valid address.
            if (isNsConfigured && onSkip != null) {
                TextButton(onClick = onSkip) {
                    androidx.compose.material3.Text(
                        text = I18n.skip,
                        color = CarbCamColors.textDim,
                        fontSize = 13.sp,
                    )
                }
            }

            // Always shown last, whether or not the skip button appears.
            androidx.compose.material3.Text(
                text = I18n.recoveryEmailDisclaimer,
                color = CarbCamColors.textDim,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}
