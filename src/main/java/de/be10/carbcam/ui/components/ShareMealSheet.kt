/*
 * Shows a dialog that uploads a logged meal to the shared community store through ShareRepository,
 * or removes an earlier upload of the same meal. A single string, shareState, drives both the
 * layout and which actions are possible. It is set by a startup check against the server and by
 * coroutines launched from the delete and share buttons. The install id comes from the settings
 * flow, and the upload payload is built from the meal, its photos and the comment at the moment of
 * the click.
 */
package de.be10.carbcam.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import de.be10.carbcam.CarbCamApp
import de.be10.carbcam.data.repository.ShareRepository
import de.be10.carbcam.data.repository.SharedFoodItem
import de.be10.carbcam.data.repository.SharedMealPayload
import de.be10.carbcam.shared.api.CarbCamMeal
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n
import de.be10.carbcam.util.InstallId
import kotlinx.coroutines.launch

/**
 * Share a logged meal with the anonymous community DB. Shows the meal
 * summary, optional comment (200 char max), and a button to share. If a
 * previous share exists for this meal id, also offers a "✓ Delete" option.
 */
@Composable
fun ShareMealSheet(
    meal: CarbCamMeal,
    photos: List<String>,
    onDismiss: () -> Unit,
) {
    val ctx = LocalContext.current
    val app = remember { ctx.applicationContext as CarbCamApp }
    val scope = rememberCoroutineScope()
    var comment by remember { mutableStateOf("") }
    // Transitions set below: idle goes to busy on share, then to ok or error. The startup check
    // can set alreadyShared, which goes to deleting, then to deleted or error.
    var shareState by remember { mutableStateOf("idle") } // idle | busy | ok | alreadyShared | deleting | deleted | error
    var errorMsg by remember { mutableStateOf<String?>(null) }
    val shareRepo = remember { ShareRepository(app.container.logRepository) }
    // The flow starts as null until the settings store emits, so the install id is briefly an
    // empty string.
    val settings by app.container.settingsStore.data.collectAsState(initial = null)
    // Null settings and a null id from InstallId.fromSettings both end up as an empty string,
    // which the startup check below treats as "not ready".
    val installId = settings?.let { InstallId.fromSettings(it) }.orEmpty()

    // Check server for existing share of this meal.
    LaunchedEffect(installId) {
        if (installId.isBlank()) return@LaunchedEffect
        val r = shareRepo.getOwn(installId)
        // A failed lookup is treated the same as having no earlier share, so the dialog stays in
        // idle.
        val own = r.getOrNull()
        // An earlier share is detected by matching this meal's nsId against the meal_id of each
        // entry the server returns for this install.
        if (own != null && own.shared_meals.any { it.meal_id == meal.nsId }) {
            shareState = "alreadyShared"
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.fillMaxWidth(),
        title = { Text(I18n.imShare) },
        text = {
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                // After a successful share, the dialog shows only the confirmation text.
                if (shareState == "ok") {
                    Box(
                        Modifier.fillMaxWidth().padding(vertical = 24.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(I18n.shared, color = CarbCamColors.accentBright, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    }
                    // Leaves the Column early, so the preview, the comment field and the delete
                    // option are not composed in the ok state.
                    return@Column
                }
                // Photo preview (if any)
                val previewMime = photos.firstOrNull { it.startsWith("data:") || it.startsWith("http") }
                if (!previewMime.isNullOrBlank()) {
                    // Keyed on the chosen string, so the conversion reruns only when a different
                    // photo is picked, not on every recomposition.
                    val model = remember(previewMime) { dataUrlToModel(previewMime) }
                    AsyncImage(
                        model = model, contentDescription = null,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(160.dp)
                            .clip(RoundedCornerShape(10.dp)),
                        contentScale = ContentScale.Crop,
                    )
                    Spacer(Modifier.height(10.dp))
                }
                // Food summary
                Text(
                    meal.foods.joinToString { it.name },
                    color = CarbCamColors.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(4.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // The AI estimate is always shown. The user's own value is added only when it
                    // is non-null.
                    Text("${I18n.aiShort} ${meal.aiCarbs}g", color = CarbCamColors.accentBright, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    if (meal.userCarbs != null) {
                        Text("${I18n.youShort} ${meal.userCarbs}g", color = CarbCamColors.accentCyan, fontSize = 13.sp)
                    }
                }
                if (meal.locationName != null) {
                    Spacer(Modifier.height(2.dp))
                    Text("📍 ${meal.locationName}", color = CarbCamColors.accentCyan, fontSize = 12.sp)
                }
                Spacer(Modifier.height(8.dp))
                Text(I18n.commentLabel, color = CarbCamColors.textMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                // The 200-character cap is enforced in onValueChange rather than by the field
                // itself.
                BasicTextField(
                    value = comment,
                    onValueChange = { if (it.length <= 200) comment = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(70.dp)
                        .background(CarbCamColors.surfaceDim, RoundedCornerShape(16.dp))
                        .border(1.dp, CarbCamColors.border, RoundedCornerShape(16.dp))
                        .padding(8.dp),
                    textStyle = androidx.compose.ui.text.TextStyle(color = CarbCamColors.textPrimary, fontSize = 13.sp),
                    cursorBrush = SolidColor(CarbCamColors.accentBright),
                    decorationBox = { inner ->
                        Box {
                            // The placeholder is drawn behind the inner text field only while the
                            // comment is empty.
                            if (comment.isEmpty()) Text(I18n.commentPlaceholder, color = CarbCamColors.textDim, fontSize = 13.sp)
                            inner()
                        }
                    },
                )
                // Counts String.length, the same measure the 200 limit uses.
                Text(
                    "${comment.length}/200",
                    color = CarbCamColors.textDim,
                    fontSize = 10.sp,
                    modifier = Modifier.align(Alignment.End),
                )
                Spacer(Modifier.height(4.dp))
                Text(I18n.shareAnonymousHint, color = CarbCamColors.textMuted, fontSize = 11.sp)
                // Only a failed share sets errorMsg. A failed delete switches the state to error
                // without adding a message.
                if (errorMsg != null) {
                    Spacer(Modifier.height(6.dp))
                    Text("⚠ $errorMsg", color = CarbCamColors.accentRed, fontSize = 12.sp)
                }
                // Already-shared branch
                if (shareState == "alreadyShared") {
                    Spacer(Modifier.height(8.dp))
                    // Shown only in the alreadyShared state. Setting deleting right away removes
                    // this button and disables the share button until the request finishes.
                    TextButton(
                        onClick = {
                            shareState = "deleting"
                            scope.launch {
                                val r = shareRepo.deleteSharedMeal(installId, meal.nsId)
                                if (r.isSuccess) {
                                    shareState = "deleted"
                                    // Closes the dialog as soon as the delete succeeds.
                                    onDismiss()
                                } else {
                                    // Leaving alreadyShared hides the delete button. Because error
                                    // is neither busy nor alreadyShared, the share button becomes
                                    // enabled again.
                                    shareState = "error"
                                }
                            }
                        },
                        modifier = Modifier.align(Alignment.End),
                    ) {
                        Text("✓ ${I18n.delete}", color = CarbCamColors.accentGreen)
                    }
                }
                // Confirmation text for a completed delete.
                if (shareState == "deleted") {
                    Spacer(Modifier.height(6.dp))
                    Text("✓ ${I18n.delete}", color = CarbCamColors.accentGreen, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(I18n.cancel) } },
        dismissButton = {
            val busy = shareState == "busy" || shareState == "deleting"
            Button(
                onClick = {
                    if (busy || shareState == "ok") return@Button
                    shareState = "busy"
                    errorMsg = null
                    scope.launch {
                        // community_carbs_g takes the user's value when present and otherwise the
                        // AI value. For example, userCarbs 45 and aiCarbs 52 give 45, while a null
                        // userCarbs gives 52. A blank comment is sent as null.
                        val payload = SharedMealPayload(
                            meal_id = meal.nsId,
                            eaten_at = meal.createdAtMs,
                            community_carbs_g = meal.userCarbs ?: meal.aiCarbs,
                            ai_carbs_g = meal.aiCarbs,
                            items = meal.foods.map { SharedFoodItem(name = it.name, carbs = it.carbsG) },
                            photo_thumb = app.container.photoRepository.buildShareThumb(photos),
                            lat = meal.latitude,
                            lng = meal.longitude,
                            location_name = meal.locationName,
                            comment = comment.ifBlank { null },
                        )
                        // Once the state becomes ok, the click guard above ignores further
                        // presses, so the same meal is not sent twice from this dialog.
                        shareRepo.shareMeal(installId, payload)
                            .onSuccess { shareState = "ok" }
                            .onFailure {
                                shareState = "error"
                                // Falls back to fixed text when the exception has no message.
                                errorMsg = it.message ?: "Share failed"
                            }
                    }
                },
                enabled = !busy && shareState != "alreadyShared",
            ) {
                // The button is disabled while a share or delete is running, and also while an
                // earlier share exists, so only delete is offered in that case.
                Icon(Icons.Outlined.CloudUpload, null, modifier = Modifier.size(14.dp), tint = CarbCamColors.textPrimary)
                Spacer(Modifier.width(6.dp))
                // The label switches to the in-progress text during both sharing and deleting,
                // since busy covers both states.
                Text(if (busy) I18n.sharing else I18n.shareAndMarkShared, color = CarbCamColors.textPrimary)
            }
        },
        containerColor = CarbCamColors.surface,
        titleContentColor = CarbCamColors.textPrimary,
        textContentColor = CarbCamColors.textSecondary,
    )
}
