package de.be10.carbcam.ui.feedback

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.be10.carbcam.data.db.FeedbackEntity
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
private fun HistoryRow(
    entry: FeedbackEntity,
    isEditing: Boolean,
    justSent: Boolean = false,
    onJustSentBlinkDone: () -> Unit = {},
    onClick: () -> Unit,
    onLongPress: () -> Unit = {},
) {
    // 3× Blinken (alpha von 1 → 0.35 → 1 …), dann dauerhaft voll sichtbar.
    val blinkAlpha = remember { Animatable(1f) }
    // Keyed on justSent so a new true value resets it. Once set, recompositions no longer replay
    // the blink or hold the green border.
    val blinkDone = remember(justSent) { mutableStateOf(false) }
    // Restarts only when justSent changes. If the row leaves composition mid-blink, the effect is
    // cancelled and onJustSentBlinkDone never fires.
    LaunchedEffect(justSent) {
        if (justSent && !blinkDone.value) {
            blinkAlpha.snapTo(1f)
            // Three cycles of 150 ms down and 150 ms up take 900 ms in total.
            repeat(3) {
                blinkAlpha.animateTo(0.35f, tween(150))
                blinkAlpha.animateTo(1f, tween(150))
            }
            blinkAlpha.snapTo(1f)
            blinkDone.value = true
            // Runs only after the whole blink has finished and blinkDone is set.
            onJustSentBlinkDone()
        }
    }
    val alpha = blinkAlpha.value
    // A pending entry never counts as unseen, even when it is not acknowledged.
    val isUnseen = !entry.acknowledged && entry.status != "pending"
    val txtDim = CarbCamColors.textDim

    // Any status other than these four, including unknown values, is shown like pending.
    val statusColor = when (entry.status) {
        "solved"   -> CarbCamColors.accentGreen
        "rejected" -> CarbCamColors.accentRed
        "updated"  -> CarbCamColors.accentCyan
        "open"     -> CarbCamColors.accentAmber
        else       -> txtDim // pending
    }
    val statusLabel = when (entry.status) {
        "solved"   -> I18n.feedbackStatusSolved
        "rejected" -> I18n.feedbackStatusRejected
        "updated"  -> I18n.feedbackStatusUpdated
        "open"     -> I18n.feedbackStatusOpen
        else       -> I18n.feedbackStatusPending
    }
    // Cached per timestamp. The German pattern stays fixed whatever the I18n language, and the
    // device time zone is used.
    val sent = remember(entry.sentAtMs) {
        SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMAN).format(Date(entry.sentAtMs))
    }

    val borderColor = when {
        // Priority is blink, then editing, then unseen, then the plain border. While blinking,
        // only the alpha changes, not the color.
        justSent && !blinkDone.value -> CarbCamColors.accentGreen.copy(alpha = alpha)
        isEditing -> CarbCamColors.accentOrange
        isUnseen  -> statusColor
        else      -> CarbCamColors.border
    }
    val borderWidth = if (isEditing || isUnseen || (justSent && !blinkDone.value)) 2.dp else 1.dp
    val bgColor = when {
        // 0x15 is 21/255, about 8% alpha.
        isEditing -> Color(0x15F97316) // Orange ~8%
        isUnseen  -> statusColor.copy(alpha = 0.08f)
        else      -> CarbCamColors.surfaceDim
    }
    // combinedClickable statt clickable: zusätzlich onLongClick.
    val interaction = remember { androidx.compose.foundation.interaction.MutableInteractionSource() }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(bgColor, androidx.compose.foundation.shape.RoundedCornerShape(10.dp))
            .border(borderWidth, borderColor,
                androidx.compose.foundation.shape.RoundedCornerShape(10.dp))
            .combinedClickable(
                interactionSource = interaction,
                indication = null,
                onClick = onClick,
                onLongClick = onLongPress,
            )
            .padding(10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(sent, color = CarbCamColors.textMuted, fontSize = 11.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (isUnseen) {
                    Text("● ", color = statusColor, fontSize = 13.sp,
                        fontWeight = FontWeight.Bold)
                }
                Text(statusLabel, color = statusColor, fontSize = 11.sp,
                    fontWeight = FontWeight.Bold)
            }
        }
        // Knappe Meal-Zusammenfassung + Notiz-Vorschau.
        val carbsStr = entry.userCarbs?.let { " · ${I18n.youShort}: ${it}g" } ?: ""
        Text(
            "${entry.foodsCount} ${I18n.foodsCountUnit} · ${I18n.aiShort}: ${entry.aiCarbs}g$carbsStr",
            color = CarbCamColors.textSecondary,
            fontSize = 13.sp,
        )
        // A blank preview shows no empty quotes.
        if (entry.notePreview.isNotBlank()) {
            Text(
                "\"${entry.notePreview}\"",
                color = CarbCamColors.textMuted,
                fontSize = 11.sp)
        }
        // Antwort-Box nur wenn statusComment gesetzt; ohne Kommentar entfällt der Block.
        entry.statusComment?.let { comment ->
            Spacer(Modifier.height(4.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(CarbCamColors.background,
                        androidx.compose.foundation.shape.RoundedCornerShape(6.dp))
                    .border(1.dp, statusColor.copy(alpha = 0.3f),
                        androidx.compose.foundation.shape.RoundedCornerShape(6.dp))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            ) {
                Text(
                    "${I18n.replyPrefix}: $comment",
                    color = statusColor,
                    fontSize = 11.sp,
                )
            }
        }
    }
    // Sits outside the Column, leaving a 4 dp gap to the next row.
    Spacer(Modifier.height(4.dp))
}
