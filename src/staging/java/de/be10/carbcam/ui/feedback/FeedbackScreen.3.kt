package de.be10.carbcam.ui.feedback

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n
import de.be10.carbcam.viewmodel.FeedbackViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
private fun FeedbackChatBubble(msg: UiChatMessage, serverId: Long = 0L, installId: String = "") {
    // Any sender other than exactly "user" renders as a support message.
    val isUser = msg.sender == "user"
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Background and border must use matching corners or the outline won't follow the fill.
        // The border's positional order is topStart, topEnd, bottomEnd, bottomStart, so 2.dp lands
        // bottom-end for the user and bottom-start for support.
        Column(
            modifier = Modifier
                .widthIn(max = 280.dp)
                .background(
                    color = if (isUser)
                        CarbCamColors.accentBright.copy(alpha = 0.15f)
                    else
                        CarbCamColors.surfaceDim,
                    shape = RoundedCornerShape(
                        topStart = 12.dp, topEnd = 12.dp,
                        bottomStart = if (isUser) 12.dp else 2.dp,
                        bottomEnd = if (isUser) 2.dp else 12.dp
                    )
                )
                .border(1.dp, if (isUser) CarbCamColors.accentBright.copy(alpha = 0.4f) else CarbCamColors.border,
                    RoundedCornerShape(12.dp, 12.dp,
                        if (isUser) 2.dp else 12.dp,
                        if (isUser) 12.dp else 2.dp
                    ))
                .padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalAlignment = if (isUser) Alignment.End else Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            // Sender label for support messages
            if (!isUser) {
                // With a null adminName only the plain support label is shown.
                Text(
                    text = if (msg.adminName != null) "${I18n.supportLabel} · ${msg.adminName}" else I18n.supportLabel,
                    color = CarbCamColors.accentCyan,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(2.dp))
            }
            Text(
                text = msg.text,
                color = CarbCamColors.textPrimary,
                fontSize = 13.sp,
                lineHeight = 17.sp
            )
            // Photo attachment, loaded from the server
            if (msg.hasPhoto && msg.id != null && serverId > 0L && installId.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                // Only reached when the message has an id, serverId is above 0 and installId is
                // non-blank, so the defaults 0L and "" never show a photo.
                val photoUrl = "https://feedback.example/de/carbcam-feedback-thread.html?token=YOUR_FEEDBACK_TOKEN&id=$serverId&photo=${msg.id}&install=$installId"
                AsyncImage(
                    model = photoUrl,
                    contentDescription = null,
                    modifier = Modifier.widthIn(max = 200.dp).clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Fit
                )
            }
            Spacer(Modifier.height(2.dp))
            // A null timestamp shows a dash. The pattern and German locale are fixed whatever the
            // UI language.
            val ts = msg.timestampMs?.let {
                SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMAN)
                    .format(Date(it))
            } ?: "—"
            Text(
                text = if (isUser) "${I18n.youShort} · $ts" else ts,
                color = CarbCamColors.textDim,
                fontSize = 9.sp
            )
        }
    }
}

private fun buildFeedbackMailBody(form: FeedbackViewModel.FbForm): String {
    val sdf = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMAN)
    val sb  = StringBuilder()
    sb.append("CarbCam Feedback\n")
    sb.append("================\n\n")
    // Zero or negative meal times omit the meal line entirely.
    if (form.mealTimeMs > 0) {
        sb.append("Mahlzeit: ${sdf.format(Date(form.mealTimeMs))}\n")
    }
    sb.append("KI: ${form.aiCarbs}g")
    // Without a user estimate only the AI value appears, e.g. "KI: 45g".
    if (form.userCarbs != null) sb.append("  /  Du: ${form.userCarbs}g")
    sb.append("\n\n")
    sb.append("Foods:\n")
    for (f in form.foods) {
        val mark = if (f.ok) " [OK] " else " [!!] "
        // For example " [!!] Reis  150g -> 42g KH"; flagged foods may add a correction line below.
        sb.append("$mark${f.name}  ${f.portionG}g -> ${f.carbsG}g KH\n")
        if (f.correction.isNotBlank()) sb.append("      Korrektur: ${f.correction}\n")
    }
    // A blank note leaves out the whole section, header included.
    if (form.note.isNotBlank()) sb.append("\nAnmerkung:\n${form.note}\n")
    return sb.toString()
}
