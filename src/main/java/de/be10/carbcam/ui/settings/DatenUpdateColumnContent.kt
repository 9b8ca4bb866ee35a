/*
 * Renders a settings row that deletes stored meals, either those older than a chosen number of
 * days or all of them, each behind a confirmation dialog. The chip opens a dropdown; picking a day
 * count stores it in nsConfirmDays, which shows the first dialog, and picking "all" sets
 * nsConfirmAll, which shows the second. Confirming sets the running flag, seeds progress to 0/0,
 * closes the dialog and launches the MealCleanup call on the IO dispatcher. Its progress callback
 * drives the chip's done/total label. When the call returns or throws, any error goes to
 * showCleanupError, then the flag and progress are reset, which re-enables the chip.
 */
package de.be10.carbcam.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CancellationException
import android.widget.Toast

@Composable
internal fun ColumnScope.DatenUpdateColumnContent(context: android.content.Context) {
    // The scope is bound to this composable's place in composition, so leaving composition cancels
    // any cleanup it launched.
    val nsCleanupScope = rememberCoroutineScope()
    // True from the confirm click until the coroutine finishes; it disables the chip and both
    // confirm buttons, so this UI cannot start a second cleanup while one runs.
    var nsCleanupRunning by remember { mutableStateOf(false) }
    // Progress of a running cleanup as (done, total)
    var nsProgress by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    // Controls whether the dropdown is expanded; the chip's click is the only place that sets it
    // to true.
    var nsMenuOpen by remember { mutableStateOf(false) }
    // Null means no dialog is shown; a non-null value both opens the day-based dialog and is the
    // day count used in its message and in the deletion.
    var nsConfirmDays by remember { mutableStateOf<Int?>(null) }
    // Opens the delete-all dialog; it is independent of nsConfirmDays.
    var nsConfirmAll by remember { mutableStateOf(false) }
    // Each value becomes one menu item, in this order, above the delete-all item.
    val nsOptions = listOf(7, 14, 30, 60, 90, 180)

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            I18n.nsDeleteMealsTitle,
            color = CarbCamColors.textSecondary,
            fontSize = 14.sp,
            modifier = Modifier.weight(1f)
        )
        // The Box anchors the DropdownMenu to the chip, so the menu opens at the chip's position.
        Box(contentAlignment = Alignment.TopStart) {
            // Remembered so the same interaction source survives recomposition; with indication
            // set to null, the chip shows no press ripple.
            val nsInteraction = remember { MutableInteractionSource() }
            Row(
                modifier = Modifier
                    .background(CarbCamColors.surfaceDim, RoundedCornerShape(16.dp))
                    .border(1.dp, CarbCamColors.border, RoundedCornerShape(16.dp))
                    .clickable(
                        interactionSource = nsInteraction,
                        indication = null,
                        enabled = !nsCleanupRunning,
                        onClick = { nsMenuOpen = true }
                    )
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = if (nsCleanupRunning) {
                        // Shows progress as done/total, for example 12/40. Right after confirm it
                        // reads 0/0, because the click seeds the pair before launching. "…"
                        // appears only if the flag is set while progress is null.
                        nsProgress?.let { "${it.first}/${it.second}" } ?: "…"
                    } else I18n.selectAction,
                    color = CarbCamColors.accentRed,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            DropdownMenu(
                expanded = nsMenuOpen,
                onDismissRequest = { nsMenuOpen = false },
                containerColor = CarbCamColors.surface
            ) {
                // Each item substitutes its day count into the "{n}" placeholder; for example, 30
                // yields the older-than text with 30 in it. Clicking closes the menu and hands the
                // count to the confirmation dialog.
                nsOptions.forEach { days ->
                    DropdownMenuItem(
                        text = {
                            Text(
                                I18n.nsDeleteMealsOlderN.replace("{n}", days.toString()),
                                color = CarbCamColors.accentRed,
                                fontSize = 14.sp
                            )
                        },
                        onClick = {
                            nsMenuOpen = false
                            nsConfirmDays = days
                        }
                    )
                }
                // Unlike the day items, this sets a boolean, because deleting everything needs no
                // parameter.
                DropdownMenuItem(
                    text = {
                        Text(
                            I18n.nsDeleteAllMeals,
                            color = CarbCamColors.accentRed,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                    },
                    onClick = {
                        nsMenuOpen = false
                        nsConfirmAll = true
                    }
                )
            }
        }
    }
    Text(
        I18n.nsDeleteMealsHint,
        color = CarbCamColors.textMuted,
        fontSize = 11.sp,
        modifier = Modifier.padding(top = 4.dp)
    )

    // The dialog stays up while nsConfirmDays is non-null. Dismissing it, cancelling or confirming
    // all clear it to null, which removes the dialog.
    nsConfirmDays?.let { days ->
        AlertDialog(
            onDismissRequest = { nsConfirmDays = null },
            confirmButton = {
                TextButton(
                    enabled = !nsCleanupRunning,
                    onClick = {
                        nsCleanupRunning = true
                        nsProgress = 0 to 0
                        nsConfirmDays = null
                        nsCleanupScope.launch(Dispatchers.IO) {
                            // Any exception is caught and shown as a toast, so the two resets below always run.
                            // Without this, a failure would leave the chip disabled for as long as
                            // this state is remembered.
                            try {
                                // The callback runs on the IO coroutine and replaces the whole
                                // pair on each report, so the chip always shows the latest
                                // done/total.
                                MealCleanup.deleteOlderThan(
                                    context,
                                    days
                                ) { done, total -> nsProgress = done to total }
                            } catch (e: Exception) { showCleanupError(context, e) }
                            // These resets follow the try/catch rather than sitting inside it, so
                            // they run after both success and a caught exception.
                            nsCleanupRunning = false
                            nsProgress = null
                        }
                    }
                ) {
                    // The confirm click clears nsConfirmDays in the same handler that sets the
                    // running flag, so the dialog normally closes before this label can change.
                    Text(
                        if (nsCleanupRunning) "Lösche…" else I18n.nsDeleteMealsAction,
                        color = CarbCamColors.accentRed,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { nsConfirmDays = null }) {
                    Text(I18n.cancel, color = CarbCamColors.textMuted, fontSize = 14.sp)
                }
            },
            title = { Text(I18n.nsDeleteMealsConfirmTitle, color = CarbCamColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold) },
            text = {
                Text(
                    I18n.nsDeleteMealsConfirmMsg.replace("{n}", days.toString()),
                    color = CarbCamColors.textSecondary, fontSize = 14.sp
                )
            },
            containerColor = CarbCamColors.surface
        )
    }

    // This mirrors the day-based dialog, but it has no parameter and uses a different confirm
    // colour.
    if (nsConfirmAll) {
        AlertDialog(
            onDismissRequest = { nsConfirmAll = false },
            confirmButton = {
                TextButton(
                    enabled = !nsCleanupRunning,
                    onClick = {
                        nsCleanupRunning = true
                        nsProgress = 0 to 0
                        nsConfirmAll = false
                        nsCleanupScope.launch(Dispatchers.IO) {
                            try {
                                // This takes the same progress and reset path as deleteOlderThan,
                                // but the call receives no day limit.
                                MealCleanup.deleteAll(context) { done, total ->
                                    nsProgress = done to total
                                }
                            } catch (e: Exception) {
                                showCleanupError(context, e)
                            }
                            nsCleanupRunning = false
                            nsProgress = null
                        }
                    }
                ) {
                    Text(
                        if (nsCleanupRunning) "Lösche…" else I18n.nsDeleteMealsAction,
                        color = CarbCamColors.accentOrange,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { nsConfirmAll = false }) {
                    Text(I18n.cancel, color = CarbCamColors.textMuted, fontSize = 14.sp)
                }
            },
            title = { Text(I18n.nsDeleteAllMealsTitle, color = CarbCamColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold) },
            text = { Text(I18n.nsDeleteAllMealsWarn, color = CarbCamColors.textSecondary, fontSize = 14.sp) },
            containerColor = CarbCamColors.surface
        )
    }
}

/**
 * Cancellation returns before any toast, so a cancelled cleanup stays silent. Every other
 * exception is shown as a long toast on the main thread. The message falls back to toString() when
 * localizedMessage is null.
 */
private suspend fun showCleanupError(ctx: android.content.Context, e: Exception) {
    if (e is CancellationException) return
    withContext(Dispatchers.Main) {
        Toast.makeText(ctx, e.localizedMessage ?: e.toString(), Toast.LENGTH_LONG).show()
    }
}
