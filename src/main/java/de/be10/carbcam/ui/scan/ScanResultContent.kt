/*
 * Draws the full-screen success overlay shown after a scan result is saved. A confirmation card
 * offers an OK button, an optional share button and a "send carbs" row that opens the AAPS bolus
 * wizard with the saved carb count and a food note. Settings and scan state come in as Compose
 * `State` holders and are read on each recomposition. Callers supply the leave-screen callback and
 * the share-sheet flag, and this code only writes to them. A confirmation dialog sits in front of
 * the AAPS hand-off when the carb amount reaches the configured limit.
 */
package de.be10.carbcam.ui.scan

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.integration.AapsBridge
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.CarbCamAnalytics
import de.be10.carbcam.util.I18n
import de.be10.carbcam.viewmodel.ScanViewModel

@Suppress("FunctionName")
internal class ScanResultContent(
	private val scanSettings: State<CarbCamSettings?>,
	private val dismissSuccessToVerlauf: () -> Unit,
	private val showShareSheet: MutableState<Boolean>,
	private val context: Context,
	private val scanUiState: State<ScanViewModel.ScanUiState>,
) {

    /**
     * As an `operator fun invoke`, an instance can be called like a composable function.
     * Everything is rebuilt from the current state values on each recomposition.
     */
    @Composable
    operator fun invoke() {
        // This is true only when settings are loaded and Nightscout is enabled. While settings are
        // still null, the plain "saved" text is shown.
        val nsActive = scanSettings.value?.useNightscout == true
        // The dimmed box covers the whole screen. Its clickable has an empty handler and no
        // ripple, so it consumes taps on the backdrop and they don't reach the screen underneath.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.85f))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { },
            contentAlignment = Alignment.Center,
        ) {
            // The system-bar insets keep the card clear of the status and navigation bars. The
            // vertical scroll lets the tall card fit on short screens.
            Column(
                modifier = Modifier
                    .windowInsetsPadding(WindowInsets.systemBars)
                    .verticalScroll(rememberScrollState())
                    .padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 44.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                Column(
                    modifier = Modifier
                        .background(CarbCamColors.accentGreen.copy(alpha = 0.18f), RoundedCornerShape(20.dp))
                        .border(3.dp, CarbCamColors.accentGreen, RoundedCornerShape(20.dp))
                        .padding(horizontal = 28.dp, vertical = 40.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(18.dp),
                ) {
                    Text("✓", color = CarbCamColors.accentGreen, fontSize = 72.sp, fontWeight = FontWeight.Black)
                    Text(
                        if (nsActive) I18n.savedInNS else I18n.savedShort,
                        color = CarbCamColors.accentGreen, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                    // When swap is on, the order of the buttons below is reversed.
                    val swap = scanSettings.value?.swapSaveBolusButtons == true
                    /** OK (back to Verlauf) button — always shown, swap only changes its placement. */
                    @Composable
                    fun okButton() {
                        // This is the only way out of the overlay apart from the AAPS path, which
                        // calls the same dismiss callback.
                        MButton(
                            text = "✅  " + I18n.ok,
                            style = MButtonStyle.SUCCESS,
                            modifier = Modifier.fillMaxWidth(),
                        ) { dismissSuccessToVerlauf() }
                    }
                    /** Teilen button — drawn only when "Loop Share Buttons" master toggle is on. */
                    @Composable
                    fun shareButton() {
                        // This only flips the caller-owned flag. The share sheet itself is shown
                        // wherever that state is observed.
                        MButton(
                            text = "↗  " + I18n.share,
                            style = MButtonStyle.PURPLE,
                            modifier = Modifier.fillMaxWidth(),
                        ) { showShareSheet.value = true }
                    }
                    // With swap on, the order is OK, then share, then send-carbs. With swap off,
                    // it is send-carbs, then share, then OK.
                    if (swap) okButton()
                    // The check uses `!= false`, so missing settings still show the share and
                    // send-carbs buttons. Only an explicit false hides them.
                    if (scanSettings.value?.loopShareButtonsEnabled != false) {
                        if (swap) shareButton()
                        // Saved carbs: user input, else the fused average, else the AI estimate.
                        val savedCarbs = scanUiState.value.let {
                            // The fused average only counts when the result is marked fused.
                            // Otherwise it is ignored even if it has a value.
                            val fs = if (it.isFused) it.fusedCarbsAvg else null
                            // For example, user input "45" gives 45. Empty input or "4.5" fails
                            // `toIntOrNull`, so the value falls through to the fused average (if
                            // fused) or else the AI estimate.
                            it.userCarbs.toIntOrNull() ?: fs ?: it.aiCarbs
                        }
                        // This runs on every recomposition. The label it returns only feeds the
                        // button text.
                        val installedAaps = AapsBridge.detectInstalledLabel(context, scanSettings.value?.aapsPackageOverride)
                        // The remember keys include `savedCarbs`, so the lambda is rebuilt when
                        // the carb value changes. The food list and package override are read from
                        // `.value` at click time, so they are current whenever the button is
                        // tapped.
                        val openAapsWithCarbs: () -> Unit = remember(scanUiState, context, savedCarbs, scanSettings, dismissSuccessToVerlauf) {
                            {
                                // The open is logged before the launch is attempted, so it is
                                // counted even when AAPS turns out to be missing.
                                CarbCamAnalytics.logAapsOpened("success")
                                // Build the AAPS carb-note from the saved meal's foods.
                                val mealNote = (scanUiState.value.analysis?.foods ?: emptyList())
                                    .joinToString(", ") { "${it.name} ${it.portion_g}g" }
                                // A blank override is passed on as null rather than as an empty
                                // package name.
                                val pkgOverride = scanSettings.value?.aapsPackageOverride?.takeIf { it.isNotBlank() }
                                val opened = AapsBridge.openBolusWizard(context, savedCarbs, mealNote, pkgOverride)
                                // The toast appears only when the bridge reports that nothing was
                                // opened.
                                if (!opened) Toast.makeText(context, I18n.aapsNotInstalled, Toast.LENGTH_LONG).show()
                                // The overlay closes whether or not AAPS opened.
                                dismissSuccessToVerlauf()
                            }
                        }
                        // The dialog flag lives only in this composition. It starts closed each
                        // time the overlay is shown again.
                        val showCarbWarn = remember { mutableStateOf(false) }
                        // When settings are not loaded yet, the limit defaults to 100.
                        val carbWarnLimit = scanSettings.value?.let { it.carbWarnLimit } ?: 100
                        // At or above the carb limit, a warning modal asks for confirmation before AAPS opens.
                        val onSendCarbsClicked: () -> Unit = remember(carbWarnLimit, savedCarbs, openAapsWithCarbs) {
                            {
                                // A limit of 0 or below turns the warning off. For example, with a
                                // limit of 100, 99 g opens AAPS directly, while 100 g or 120 g
                                // shows the dialog first.
                                if (carbWarnLimit > 0 && savedCarbs >= carbWarnLimit) showCarbWarn.value = true else openAapsWithCarbs()
                            }
                        }
                        // "Send Carbs to Loop / AAPS" — primary CTA inside the result-screen.
                        // Label includes the carb count and which AAPS app is installed.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(CarbCamColors.accentGreen, RoundedCornerShape(12.dp))
                                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onSendCarbsClicked)
                                .padding(horizontal = 18.dp, vertical = 20.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center,
                        ) {
                            // The icon is decorative and the text carries the meaning, so it has
                            // no content description.
                            Icon(
                                imageVector = Icons.Filled.OpenInNew,
                                contentDescription = null,
                                modifier = Modifier.size(24.dp),
                                tint = Color.White,
                            )
                            Spacer(Modifier.width(10.dp))
                            // The text shows the same `savedCarbs` value that will be sent, so
                            // what is displayed matches what AAPS receives.
                            Text(
                                text = I18n.loopAppSendCarbs(savedCarbs, installedAaps),
                                color = Color.White,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        // Dismissing the dialog by tapping outside or pressing back only closes
                        // it. AAPS is opened only through the confirm button.
                        if (showCarbWarn.value) {
                            // The title slot is left empty, so only the warning body and the
                            // confirm button are shown.
                            AlertDialog(
                                onDismissRequest = { showCarbWarn.value = false },
                                title = {},
                                text = {
                                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                                        // The body receives both the carb amount and the limit, so
                                        // the message can show how far the value is over.
                                        Text(
                                            text = "⚠ " + I18n.carbWarnBody(savedCarbs, carbWarnLimit),
                                            color = CarbCamColors.textDim,
                                            fontSize = 13.sp,
                                        )
                                    }
                                },
                                confirmButton = {
                                    MButton(
                                        text = I18n.iCheckedFactorItUp,
                                        style = MButtonStyle.PRIMARY,
                                    ) { showCarbWarn.value = false; openAapsWithCarbs() }
                                },
                                containerColor = CarbCamColors.surface,
                                titleContentColor = CarbCamColors.accentBright,
                            )
                        }
                        // When swap is off, the share button sits below the send-carbs row.
                        if (!swap) shareButton()
                    }
                    // When swap is off, OK comes last, after the share and send-carbs buttons.
                    if (!swap) okButton()
                    // This hint is always the last line of the card, whatever the swap and share
                    // settings are.
                    Text(
                        text = I18n.backForNewPhoto,
                        color = CarbCamColors.textDim,
                        fontSize = 11.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}
