/*
 * Renders the settings card's two destructive actions, each behind a confirmation dialog: deleting
 * photos older than a chosen number of days, and clearing image caches. Picking a day count from
 * the chip's dropdown stores it in cleanupConfirmDays, whose non-null value both shows the dialog
 * and supplies the age limit. Confirming clears that value, sets cleanupRunning and starts the
 * deletion in a coroutine; until the finally block resets the flag, the chip is disabled and shows
 * an ellipsis. Cache clearing follows the same confirm-then-launch flow with its own flag and
 * scope, but has no running state.
 */
package de.be10.carbcam.ui.settings

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import de.be10.carbcam.ui.components.CarbCamSecondaryButton
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n

/**
 * Cleanup card (old photos, cache) for "Daten & Update".
 */
@Composable
internal fun ColumnScope.DatenUpdateCleanupSection(context: Context) {
    // Tied to this composition, so a deletion still in progress is cancelled if the section leaves
    // the screen.
    val cleanupScope = rememberCoroutineScope()
    // True from confirmation until the deletion coroutine ends; it gates the chip's click handler
    // and its label.
    val cleanupRunning = remember { mutableStateOf(false) }
    val cleanupMenuOpen = remember { mutableStateOf(false) }
    // Null means no dialog; choosing 14, for example, opens the dialog with 14 formatted into its
    // text and later passes 14 to the repository.
    val cleanupConfirmDays = remember { mutableStateOf<Int?>(null) }
    // The fixed day counts offered in the dropdown, in ascending order.
    val cleanupOptions = listOf(3, 7, 14, 30, 60, 90)

    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            I18n.deleteOldPhotos,
            Modifier.weight(1f),
            color = CarbCamColors.textSecondary,
            fontSize = 14.sp,
        )
        // The Box anchors the DropdownMenu to the chip, so the menu opens at the chip's top-start
        // corner.
        Box(contentAlignment = Alignment.TopStart) {
            // While a deletion runs, the chip ignores clicks, so a second one cannot start;
            // indication is null, so a press shows no ripple.
            Row(
                Modifier
                    .background(CarbCamColors.surfaceDim, RoundedCornerShape(16.dp))
                    .border(1.dp, CarbCamColors.border, RoundedCornerShape(16.dp))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        enabled = !cleanupRunning.value,
                    ) { cleanupMenuOpen.value = true }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An ellipsis replaces the label while cleanupRunning is true, as the only visible
                // progress cue.
                Text(
                    if (cleanupRunning.value) "…" else "${I18n.days} ▾",
                    color = CarbCamColors.accentBright,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // Tapping outside the menu only closes it; no day value is stored, so no dialog
            // appears.
            DropdownMenu(
                expanded = cleanupMenuOpen.value,
                onDismissRequest = { cleanupMenuOpen.value = false },
                containerColor = CarbCamColors.surface,
            ) {
                // Each item closes the menu before storing its value, so the menu and the dialog
                // are never shown together.
                cleanupOptions.forEach { d ->
                    DropdownMenuItem(
                        text = { Text("$d ${I18n.days}") },
                        onClick = {
                            cleanupMenuOpen.value = false
                            cleanupConfirmDays.value = d
                        },
                    )
                }
            }
        }
    }

    // let binds the stored value to d, so the dialog text and the launched deletion use the same
    // non-null day count.
    cleanupConfirmDays.value?.let { d ->
        AlertDialog(
            onDismissRequest = { cleanupConfirmDays.value = null },
            title = { Text(I18n.deleteOldPhotos, fontWeight = FontWeight.Bold) },
            text = {
                Text(
                    I18n.deleteOlderThan.format(d),
                    color = CarbCamColors.textSecondary,
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    cleanupConfirmDays.value = null
                    cleanupRunning.value = true
                    cleanupScope.launch {
                        // The finally block resets cleanupRunning even if the deletion throws or
                        // the coroutine is cancelled; otherwise the chip would stay disabled. On
                        // an exception no snackbar is shown.
                        try {
                            // The returned count is formatted into the photosDeleted message.
                            val count = de.be10.carbcam.data.repo.PhotoRepo
                                .deleteOlderThanDays(context, d)
                            de.be10.carbcam.util.Snack.info(
                                context,
                                I18n.photosDeleted.format(count),
                            )
                        } finally {
                            cleanupRunning.value = false
                        }
                    }
                }) { Text(I18n.delete, color = CarbCamColors.accentRed) }
            },
            dismissButton = {
                TextButton(onClick = { cleanupConfirmDays.value = null }) {
                    Text(I18n.cancel, color = CarbCamColors.textSecondary)
                }
            },
            containerColor = CarbCamColors.surface,
        )
    }
    // This action has its own scope and its own dialog flag but no running flag, so the button
    // stays enabled while clearing runs.
    val clearCacheScope = rememberCoroutineScope()
    val showClearCacheConfirm = remember { mutableStateOf(false) }
    Spacer(Modifier.height(8.dp))
    CarbCamSecondaryButton(text = I18n.clearCache, onClick = { showClearCacheConfirm.value = true })
    // Confirming hides the dialog before the coroutine starts, so it does not wait for the
    // clearing to finish.
    if (showClearCacheConfirm.value) {
        AlertDialog(
            onDismissRequest = { showClearCacheConfirm.value = false },
            title = { Text(I18n.clearCacheConfirmTitle, fontWeight = FontWeight.Bold) },
            text = {
                Text(
                    I18n.clearCacheConfirmText,
                    color = CarbCamColors.textSecondary,
                    fontSize = 13.sp,
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    showClearCacheConfirm.value = false
                    clearCacheScope.launch {
                        // Coil-RAM-Cache leeren.
                        coil.Coil.imageLoader(context).memoryCache?.clear()
                        // Preview-Cache leeren.
                        withContext(Dispatchers.IO) {
                            // The preview-cache clear runs on the IO dispatcher; the Coil memory
                            // cache above is cleared first, on the scope's own dispatcher.
                            de.be10.carbcam.util.StorageQuota.getPreviewCache(context).clear()
                        }
                        // Shown only after withContext returns, that is, after both caches have
                        // been cleared.
                        de.be10.carbcam.util.Snack.info(context, I18n.cacheCleared)
                    }
                }) { Text(I18n.delete, color = CarbCamColors.accentRed) }
            },
            dismissButton = {
                TextButton(onClick = { showClearCacheConfirm.value = false }) {
                    Text(I18n.cancel, color = CarbCamColors.textSecondary)
                }
            },
            containerColor = CarbCamColors.surface,
        )
    }
}
