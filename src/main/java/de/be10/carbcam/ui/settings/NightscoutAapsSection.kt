/*
 * Renders a settings block inside a Compose column: a bordered row showing the chosen receiver
 * package, a dropdown to change it, a muted hint, and an underlined link that opens an external
 * guide through an ACTION_VIEW intent. The row label is derived from settings.aapsPackageOverride
 * on each recomposition. Picking an option is delegated to NightscoutAapsMenuItems, which gets the
 * option list, settings, view model and the shared menu flag. That flag is the only local state: a
 * row click sets it true and dismissing the menu sets it false.
 */
package de.be10.carbcam.ui.settings

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n
import de.be10.carbcam.viewmodel.SettingsViewModel

/**
 * The AAPS receiver-package override row with its dropdown, plus the
 * patched-AAPS requirement hint and guide link.
 */
internal class NightscoutAapsSection(
  private val settings: CarbCamSettings,
  private val viewModel: SettingsViewModel,
) {
  /**
   * A member extension on ColumnScope, so it can only be called where both this section and a
   * column receiver are in scope, and its children stack in that column.
   */
  @Composable
  operator fun ColumnScope.invoke() {
    // The remembered flag survives recomposition and starts closed; plain remember does not keep
    // it across activity recreation.
    val aapsMenuOpen = remember { mutableStateOf(false) }
    // Pair<packageName, label>. Empty package = "Auto-detect".
    // Real package names stay literal.
    val aapsOptions: List<Pair<String, String>> = listOf(
      "" to I18n.aapsPackageAuto,
      "info.nightscout.androidaps" to "AAPS",
      "info.nightscout.aapspumpcontrol" to "AAPS PumpControl",
      "info.nightscout.aapsclient" to "AAPS Client",
      "info.nightscout.aapsclient2" to "AAPS Client 2",
    )
    // An override that matches none of the five entries falls back to the auto-detect label, so
    // the row never shows a raw package name.
    val currentLabel = aapsOptions
      .firstOrNull { it.first == settings.aapsPackageOverride }
      ?.second
      ?: I18n.aapsPackageAuto
    SubLabel(text = I18n.aapsPackageLabel)
    Spacer(modifier = Modifier.height(6.dp))
    // DropdownMenu positions itself against its parent, so sharing this Box with the row makes the
    // menu open from the row's top-start corner.
    Box(
      modifier = Modifier.fillMaxWidth(),
      contentAlignment = Alignment.TopStart,
    ) {
      // Passing a remembered source with indication = null suppresses the ripple while clicks
      // still register.
      val src = remember { MutableInteractionSource() }
      Row(
        modifier = Modifier
          .fillMaxWidth()
          .background(CarbCamColors.surfaceDim, RoundedCornerShape(16.dp))
          .border(1.dp, CarbCamColors.border, RoundedCornerShape(16.dp))
          .clickable(
            interactionSource = src,
            indication = null,
            onClick = { aapsMenuOpen.value = true },
          )
          .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
      ) {
        // weight(1f) lets the label take the free width, pushing the arrow glyph to the right
        // edge.
        Text(
          text = currentLabel,
          modifier = Modifier.weight(1f),
          color = CarbCamColors.accentBright,
          fontSize = 13.sp,
          fontWeight = FontWeight.Bold,
        )
        Text(text = "▾", color = CarbCamColors.accentBright, fontSize = 13.sp, fontWeight = FontWeight.Bold)
      }
      DropdownMenu(
        expanded = aapsMenuOpen.value,
        onDismissRequest = { aapsMenuOpen.value = false },
        containerColor = CarbCamColors.surface,
        content = { NightscoutAapsMenuItems(aapsOptions, settings, viewModel, aapsMenuOpen) },
      )
    }
    // Always-visible info block.
    // Two lines: requirement statement + clickable link to install guide.
    val aapsGuideCtx = LocalContext.current
    Spacer(modifier = Modifier.height(10.dp))
    Text(
      text = I18n.aapsPatchRequiredHint,
      color = CarbCamColors.textMuted,
      fontSize = 12.sp,
    )
    Spacer(modifier = Modifier.height(4.dp))
    // The context is read during composition above because LocalContext.current cannot be read
    // inside the non-composable click lambda.
    Text(
      text = I18n.aapsPatchGuideLink,
      modifier = Modifier.clickable {
        // runCatching swallows startActivity failures such as ActivityNotFoundException when no
        // app handles the link, so the tap does nothing instead of crashing.
        runCatching {
          aapsGuideCtx.startActivity(
            Intent(
              Intent.ACTION_VIEW,
              Uri.parse("https://docs.example/guides/aaps-bolus-wizard-patch/"),
            ),
          )
        }
      },
      color = CarbCamColors.accentBright,
      fontSize = 13.sp,
      fontWeight = FontWeight.Bold,
      textDecoration = TextDecoration.Underline,
    )
  }
}
