/*
 * Renders a Nightscout connection-test pill, a units dropdown and an info icon in one row,
 * followed by an optional dialog and the outcome of the last test. Everything it shows is derived
 * from the passed testState and settings snapshot; it only changes data through calls on the view
 * model, which is expected to feed back new values and trigger recomposition. Two pieces of local
 * UI state, the dialog flag and the dropdown flag, live only in composition and are not saved.
 * Changing the units also clears any shown test result before writing the new setting.
 */
package de.be10.carbcam.ui.settings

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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.ui.components.CarbCamSecondaryButton
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n
import de.be10.carbcam.viewmodel.SettingsViewModel

/**
 * Body of the Nightscout settings card: connection-test button, units picker,
 * "Auto" units info dialog and the result of the last connection test.
 */
@Composable
internal fun ColumnScope.NightscoutTestContent(
    testState: SettingsViewModel.TestState,
    vm: SettingsViewModel,
    s: CarbCamSettings,
) {
    // Set by the info icon and cleared by both dismiss paths of the dialog; it resets when this
    // composable leaves composition.
    var showUnitsAutoHint by remember { mutableStateOf(false) }
    // Recomputed on every recomposition, so the spinner, label and click-enablement all switch
    // together when the view model moves into or out of Loading.
    val loading = testState is SettingsViewModel.TestState.Loading
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // No ripple; disabled while a test is running.
            val testSrc = remember { MutableInteractionSource() }
            // Because the pill is disabled while loading is true, a second tap cannot start
            // another runConnectionTest until the state leaves Loading.
            Row(
                Modifier
                    .background(CarbCamColors.surface, RoundedCornerShape(16.dp))
                    .border(1.dp, CarbCamColors.border, RoundedCornerShape(16.dp))
                    .clickable(
                        interactionSource = testSrc,
                        indication = null,
                        enabled = !loading,
                        onClick = { vm.runConnectionTest() },
                    )
                    .padding(horizontal = 12.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The spinner and its spacer appear only in the Loading state, so the pill grows
                // slightly while a test runs.
                if (loading) {
                    CircularProgressIndicator(Modifier.size(14.dp), color = CarbCamColors.accentBright, strokeWidth = 2.dp)
                    Spacer(Modifier.width(6.dp))
                }
                Text(
                    if (loading) I18n.loading else I18n.testConnection,
                    color = CarbCamColors.textSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                )
            }
            // The weighted spacer takes all leftover width, which pushes the units pill and info
            // icon to the right edge.
            Spacer(Modifier.weight(1f))
            // Units: "auto" follows the stored server units; an explicit pick overrides them.
            val unitsOptions = listOf("auto" to I18n.unitsAuto, "mg" to I18n.unitsMgdl, "mmol" to I18n.unitsMmolL)
            // For example, if nsUnitsOverride is false, the result is "auto" whatever nsUnits
            // holds. If it is true and nsUnits is "mmol", the result is "mmol". If it is true and
            // nsUnits holds anything else, including "mg" or an unexpected string, the result is
            // "mg".
            val selectedUnits = when {
                !s.nsUnitsOverride -> "auto"
                s.nsUnits == "mmol" -> "mmol"
                else -> "mg"
            }
            // Any value other than "mmol" is shown as mg/dL, matching the fallback in
            // selectedUnits.
            val detected = if (s.nsUnits == "mmol") "mmol/L" else "mg/dL"
            // For example, with the override off and nsUnits "mmol", the label becomes the auto
            // text followed by " · mmol/L".
            val pickedLabel = if (selectedUnits == "auto") "${I18n.unitsAuto} · $detected"
                else if (selectedUnits == "mmol") "mmol/L" else "mg/dL"
            // The label shows the picked mode; in auto mode also the current unit.
            var unitsOpen by remember { mutableStateOf(false) }
            // The Box gives the DropdownMenu the pill as its anchor, so the menu opens next to it.
            Box {
                val unitsLabel = "$pickedLabel ▾"
                val unitsSrc = remember { MutableInteractionSource() }
                Row(
                    Modifier
                        .background(CarbCamColors.surfaceDim, RoundedCornerShape(16.dp))
                        .border(1.dp, CarbCamColors.border, RoundedCornerShape(16.dp))
                        .clickable(
                            interactionSource = unitsSrc,
                            indication = null,
                            onClick = { unitsOpen = true },
                        ).padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(unitsLabel, color = CarbCamColors.accentBright, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                // The menu is open only while unitsOpen is true; both tapping outside and choosing
                // an item set it back to false.
                DropdownMenu(
                    expanded = unitsOpen,
                    onDismissRequest = { unitsOpen = false },
                    containerColor = CarbCamColors.surface,
                ) {
                    // The keys here are the same strings that selectedUnits produces, so exactly
                    // one item is highlighted at a time.
                    unitsOptions.forEach { (key, label) ->
                        DropdownMenuItem(
                            text = {
                                Text(
                                    label,
                                    color = if (key == selectedUnits) CarbCamColors.accentBright else CarbCamColors.textPrimary,
                                    maxLines = 1,
                                )
                            },
                            onClick = {
                                unitsOpen = false
                                // Drop the previous test result, it belongs to the old units.
                                vm.clearTestResult()
                                if (key == "auto") {
                                    // Only the override flag is cleared; nsUnits keeps its stored
                                    // value, which the auto label then reads as the current unit.
                                    vm.setNsUnitsOverride(false)
                                } else {
                                    // The flag is written before the unit, and these are two
                                    // separate view-model calls rather than one combined update.
                                    vm.setNsUnitsOverride(true)
                                    vm.setNsUnits(key)
                                }
                            },
                        )
                    }
                }
            }
            Spacer(Modifier.width(6.dp))
            // Info icon opens the "Auto" units dialog.
            Icon(
                imageVector = Icons.Filled.Info,
                contentDescription = I18n.unitsAuto,
                modifier = Modifier
                    .size(18.dp)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = { showUnitsAutoHint = true },
                    ),
                tint = CarbCamColors.textMuted,
            )
        }
        // Dialog explaining the "Auto" units mode.
        if (showUnitsAutoHint) {
            // The dialog closes both on an outside tap or back press and on its OK button, each by
            // clearing the same flag.
            AlertDialog(
                onDismissRequest = { showUnitsAutoHint = false },
                confirmButton = {
                    TextButton(onClick = { showUnitsAutoHint = false }) { Text(I18n.ok) }
                },
                title = { Text(I18n.unitsAuto) },
                text = { Text(I18n.unitsAutoHint) },
                containerColor = CarbCamColors.surface,
            )
        }
        // Binding testState to ts lets each branch smart-cast and read the fields of that state.
        // Loading and any other state add nothing below the row.
        when (val ts = testState) {
            is SettingsViewModel.TestState.Success -> {
                Spacer(Modifier.height(8.dp))
                // The four fields of the Success state are passed through unchanged, in the order
                // status, treatments, entries, write.
                TestResultBox(ts.status, ts.treatments, ts.entries, ts.write)
                // The OK button clears the result through clearTestResult, after which the else
                // branch renders nothing.
                Spacer(Modifier.height(6.dp))
                // This button dismisses the result through the same call as the units picker.
                CarbCamSecondaryButton(I18n.ok, onClick = vm::clearTestResult)
            }
            is SettingsViewModel.TestState.Error -> { Spacer(Modifier.height(8.dp)); ErrorBox(ts.message) }
            else -> {}
        }
}
