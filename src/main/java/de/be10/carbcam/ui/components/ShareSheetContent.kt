/*
 * Renders the body of a sheet that hands a carb amount to a diabetes app listed by
 * BroadcastRepository, to the system share, or cancels. Each target row either sends at once
 * through performSend or, when the warning limit applies, stores the target in the caller-owned
 * pendingWarnTarget state. A stored target makes a confirm AlertDialog appear, and confirming it
 * clears the state and then sends. Because pendingWarnTarget comes from the caller, a pending
 * confirmation lives outside this composable's own state.
 */
package de.be10.carbcam.ui.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.be10.carbcam.data.repository.BroadcastRepository
import de.be10.carbcam.shared.util.SharedI18n
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n

/**
 * Inhalt des Carbs-Sheets. Listet Diabetes-Apps + Copy&Open + System-Share.
 *
 * Vor echtem Senden: Warnung-Gate wenn carbWarnLimit > 0 und KH >= carbWarnLimit.
 */
@Composable
fun ShareSheetContent(
    carbsG: Int,
    fatG: Int?,
    proteinG: Int?,
    fpeG: Int?,
    broadcastRepository: BroadcastRepository,
    carbWarnLimit: Int,
    pendingWarnTarget: MutableState<BroadcastRepository.Target?>,
    onSent: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Captured here because the clipboard service is needed inside the performSend lambda, which
    // runs outside composition.
    val ctx = LocalContext.current

    ThemedDialogSystemBars()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header
        Text(
            text = SharedI18n.shareCarbsTo(carbsG),
            color = CarbCamColors.accentBright,
            fontSize = 16.sp,
            fontWeight = FontWeight.Black,
        )
        Spacer(Modifier.height(10.dp))

        // Queried again on every recomposition; an empty list only adds a hint, while the
        // system-share and cancel rows still show.
        val targets = broadcastRepository.availableTargets()
        if (targets.isEmpty()) {
            Text(
                text = SharedI18n.noDiabetesApps,
                color = CarbCamColors.textMuted,
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(10.dp))
        }

        // onSent runs only when sendCarbsTo returns true, but onDismiss runs either way, so a
        // failed send still closes the sheet.
        val performSend: (BroadcastRepository.Target) -> Unit = { target ->
            val isAaps = target.id == "aaps"
            if (isAaps) {
                val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The clip holds only the bare number, e.g. "45" for carbsG = 45, with no unit;
                // the success message then reads "<label> (45g kopiert)".
                cm.setPrimaryClip(ClipData.newPlainText("CarbCam Carbs (AAPS)", "$carbsG"))
            }
            val ok = broadcastRepository.sendCarbsTo(target, carbsG, fatG, proteinG, fpeG)
            if (ok) {
                onSent(if (isAaps) "${target.label} (${carbsG}g kopiert)" else target.label)
            }
            onDismiss()
        }

        // Warning gate: with carbWarnLimit = 60, 60 g goes to the dialog (>=) and 59 g is sent
        // directly; a limit of 0 or below turns the gate off.
        targets.forEach { target ->
            val isAaps = target.id == "aaps"
            ShareRow(
                icon = target.icon,
                label = target.label,
                detail = if (isAaps) I18n.copyAndOpenAaps(carbsG) else target.packageName,
                color = CarbCamColors.accentBright,
                onClick = {
                    if (carbWarnLimit > 0 && carbsG >= carbWarnLimit) {
                        // Nothing is sent here; setting the state triggers recomposition, which
                        // shows the dialog below.
                        pendingWarnTarget.value = target
                    } else {
                        performSend(target)
                    }
                },
            )
            Spacer(Modifier.height(6.dp))
        }

        // Confirm-Dialog wenn KH >= Limit.
        val pendingTarget = pendingWarnTarget.value
        // The dialog is shown only while the state is non-null. Dismissing it clears the state
        // without sending. Confirming clears the state before calling performSend, so the dialog
        // is hidden even though performSend also dismisses the sheet.
        if (pendingTarget != null) {
            AlertDialog(
                onDismissRequest = { pendingWarnTarget.value = null },
                containerColor = CarbCamColors.surface,
                titleContentColor = CarbCamColors.accentBright,
                title = { Text("Hoher Kohlenhydrat-Wert", color = CarbCamColors.accentBright, fontWeight = FontWeight.Bold) },
                text = {
                    Column {
                        Text("${carbsG}g Kohlenhydrate liegen über deiner Warnschwelle (${carbWarnLimit}g).",
                            color = CarbCamColors.textPrimary, fontSize = 13.sp)
                        Spacer(Modifier.height(6.dp))
                        Text("Bitte gib diese Menge nur an deine Diabetes-App weiter, wenn du den Wert bewusst annehmen willst.",
                            color = CarbCamColors.textMuted, fontSize = 12.sp)
                    }
                },
                confirmButton = {
                    androidx.compose.material3.TextButton(onClick = {
                        val t = pendingTarget
                        pendingWarnTarget.value = null
                        performSend(t)
                    }) { Text("Verstanden, weitergeben", color = CarbCamColors.accentBright) }
                },
            )
        }

        // Trennlinie
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(CarbCamColors.border)
                .padding(vertical = 6.dp),
        )
        // The system-share row below passes only carbsG, without fat, protein or FPE. It bypasses
        // the warning gate, and it reports "System-Share" to onSent without checking any result
        // before dismissing.
        Spacer(Modifier.height(10.dp))

        // System-Share
        ShareRow(
            icon = null,
            iconVector = Icons.Filled.Share,
            label = "${I18n.systemShare} (WhatsApp, Mail, ...)",
            detail = "Plain text '${carbsG}g KH'",
            color = CarbCamColors.accentCyan,
            onClick = {
                broadcastRepository.shareCarbsViaSystem(carbsG)
                onSent("System-Share")
                onDismiss()
            },
        )

        // The cancel area below has no ripple (indication = null) and only calls onDismiss; it
        // does not reset pendingWarnTarget.
        Spacer(Modifier.height(14.dp))

        // Abbrechen
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) { onDismiss() }
                .padding(vertical = 10.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = I18n.cancel,
                color = CarbCamColors.textMuted,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Spacer(Modifier.height(8.dp))
    }
}
