/*
 * Shows a scrolling recovery screen after a crash, with three stacked full-width buttons above a
 * monospace box holding the report. The send button runs a small integer state machine kept in
 * remembered Compose state: a tap marks it as sending, a coroutine calls the supplied suspend
 * upload, and the result is stored as success or failure, which picks the label and colour.
 * Copying puts the raw report on the system clipboard and sets a flag that adds a check mark to
 * the label. Restart only forwards to the caller's callback. Every button is drawn by a private
 * helper that turns a Text into a clickable pill, with all its colours taken from one accent.
 */
package de.be10.carbcam.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.be10.carbcam.shared.util.SharedI18n
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n
import kotlinx.coroutines.launch

/**
 * Crash-Recovery-Screen. Zeigt den Crash-Bericht und bietet an, ihn zu
 * senden, in die Zwischenablage zu kopieren oder die App neu zu starten.
 */
@Composable
fun CrashRecoveryScreen(
    /** Whole-Crash-Report-Text, wird in der Box dargestellt + in der
     *  Clipboard kopiert, falls der Nutzer das lieber macht. */
    crashText: String,
    /** Führt den Upload aus. Liefert true bei Erfolg. */
    onSendReport: suspend () -> Boolean,
    onRestart: () -> Unit,
) {
    val clipboard = LocalClipboardManager.current
    // The scope is bound to this composition, so an upload launched from the send button is
    // cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    var sendState by remember { mutableStateOf(0) } // 0 idle, 1 sending, 2 sent, 3 failed
    // This flag is set on the first copy and never reset here, so the check mark stays for as long
    // as this remembered state lives.
    var copied by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(CarbCamColors.background)
            // Lange Crash-Texte scrollen statt am Rand abzuschneiden.
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "⚠️ " + SharedI18n.crashRecoveryTitle,
            color = CarbCamColors.accentRed,
            fontSize = 20.sp,
            fontWeight = FontWeight.Black,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            text = SharedI18n.crashRecoveryBody,
            color = CarbCamColors.textSecondary,
            fontSize = 14.sp,
            lineHeight = 19.sp,
        )
        Spacer(Modifier.height(18.dp))

        // Primär: Bericht senden. Fehler beim Senden gelten als fehlgeschlagen.
        val sendLabel = when (sendState) {
            1 -> "…"
            2 -> SharedI18n.crashRecoverySent
            3 -> SharedI18n.crashRecoverySendFailed
            else -> SharedI18n.crashRecoverySend
        }
        val sendColor = when (sendState) {
            2 -> CarbCamColors.accentGreen
            3 -> CarbCamColors.accentRed
            else -> CarbCamColors.accentBright
        }
        // Both the in-flight state and the sent state disable the button, so after a success no
        // second upload can start. The failed state enables it again so the user can retry.
        val sending = sendState == 1 || sendState == 2
        // The click handler sets state 1 synchronously before launching the coroutine, so the next
        // recomposition disables the button even before the upload returns.
        ActionButton(
            label = sendLabel,
            accent = sendColor,
            filled = true,
            enabled = !sending,
            onClick = {
                sendState = 1
                scope.launch {
                    // Any exception from the upload counts as false. For example, a thrown network
                    // error leads to state 3, the red colour and the failed label, with the button
                    // enabled again.
                    val ok = runCatching { onSendReport() }.getOrDefault(false)
                    sendState = if (ok) 2 else 3
                }
            },
        )
        Spacer(Modifier.height(10.dp))

        // Sekundär: in die Zwischenablage kopieren.
        ActionButton(
            label = if (copied) "✓ " + SharedI18n.copyLabel else SharedI18n.copyLabel,
            accent = CarbCamColors.accentCyan,
            filled = false,
            enabled = true,
            onClick = {
                clipboard.setText(AnnotatedString(crashText))
                copied = true
            },
        )
        Spacer(Modifier.height(10.dp))

        // Tertiär: App neu starten.
        ActionButton(
            label = SharedI18n.crashRecoveryRestart,
            accent = CarbCamColors.textMuted,
            filled = false,
            enabled = true,
            onClick = onRestart,
        )

        // The box shows a placeholder when the report is empty or only whitespace, while the copy
        // button still puts the raw text on the clipboard.
        Spacer(Modifier.height(18.dp))
        // Crash-Text in Monospace, damit die Stack-Trace-Struktur lesbar bleibt.
        Text(
            text = crashText.ifBlank { I18n.noValueShort },
            modifier = Modifier
                .fillMaxWidth()
                .background(CarbCamColors.surface, RoundedCornerShape(10.dp))
                .border(1.dp, CarbCamColors.border, RoundedCornerShape(10.dp))
                .padding(12.dp),
            color = CarbCamColors.textMuted,
            fontSize = 10.sp,
            fontFamily = FontFamily.Monospace,
            lineHeight = 13.sp,
        )
    }
}

/**
 * Filled buttons use the accent as a solid background, dimmed to 40% alpha when disabled, with
 * white text and a fully transparent border. Outlined buttons use a 12% accent tint, a half-opaque
 * accent border and accent text, and they look the same whether enabled or not.
 */
@Composable
private fun ActionButton(
    label: String,
    accent: androidx.compose.ui.graphics.Color,
    filled: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val bg = if (filled) accent.copy(alpha = if (enabled) 1f else 0.4f) else accent.copy(alpha = 0.12f)
    val fg = if (filled) androidx.compose.ui.graphics.Color.White else accent
    // With indication set to null there is no press ripple, so a tap shows only whatever change
    // the caller makes to the label or colour.
    val interaction = remember { MutableInteractionSource() }
    // Because clickable comes before the padding, the whole padded pill reacts to taps, not just
    // the text.
    Text(
        text = label,
        modifier = Modifier
            .fillMaxWidth()
            .background(bg, RoundedCornerShape(12.dp))
            .border(1.dp, accent.copy(alpha = if (filled) 0f else 0.5f), RoundedCornerShape(12.dp))
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            )
            .padding(vertical = 14.dp),
        color = fg,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )
}
