/*
 * Renders a collapsible card scoring how closely AI carb estimates match the user's own carb
 * values, for one food category or across all meals. Meals are mapped to MealCarb records and
 * scored by SharedCarbConsistency.compute, which returns overall stats plus a per-cluster map. The
 * category stats are used when they have enough samples, otherwise the overall stats. That score
 * drives the colour, the percentage, a progress bar and a summary line. Collapse and tooltip flags
 * live in remembered local state, and nothing renders while the overall sample count is below
 * five.
 */
package de.be10.carbcam.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.be10.carbcam.shared.api.CarbCamMeal
import de.be10.carbcam.shared.api.SharedFoodCategories
import de.be10.carbcam.shared.util.SharedCarbConsistency
import de.be10.carbcam.shared.util.SharedI18n
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n

/**
 * Consistency-Banner. Zeigt einen Score 0-100%, der beschreibt, wie konsistent
 * die KI-Schätzungen mit eigenen Korrekturen liegen.
 *
 * Wenn [categoryKey] gesetzt ist und in der Kategorie ≥ 3 Mahlzeiten Stats existieren,
 * wird die Kategorie als primäre Zeile gezeigt; der globale Score wird klein darunter
 * angeführt. Andernfalls nur der globale Score.
 *
 * Berechnung in [SharedCarbConsistency]. Schwellenwerte 65 / 85 für die Farbe.
 */
@Composable
fun CarbConsistencyBanner(
    allMeals: List<CarbCamMeal>,
    categoryKey: String? = null,
) {
    // Einklappbar; standardmäßig aufgeklappt.
    var collapsed by remember { mutableStateOf(false) }

    // Keyed on allMeals, so scoring reruns only when the meal list changes. The cluster is the
    // first food's category, lowercased and trimmed, or null when a meal has no foods or no
    // category. It must be normalised exactly like the category key below, or the byCluster lookup
    // misses.
    val stats = remember(allMeals) {
        SharedCarbConsistency.compute(
            allMeals.map { m ->
                SharedCarbConsistency.MealCarb(
                    aiCarbsG = m.aiCarbs,
                    userCarbsG = m.userCarbs,
                    cluster = m.foods.firstOrNull()?.category?.lowercase()?.trim(),
                )
            }
        )
    }
    // The early return comes before any layout, so the banner takes no space at all until the
    // overall sample count reaches five.
    if (stats.overall.sampleCount < 5) return

    // A blank or whitespace-only key becomes null, which skips the category lookup; " Pasta "
    // becomes "pasta".
    val cat = categoryKey?.lowercase()?.trim()?.takeIf { it.isNotEmpty() }
    val catStats = cat?.let { stats.byCluster[it] }
    // The category view needs only three samples, against five for the global banner. The non-null
    // assertion on the next line holds because showCategory is true only when catStats is
    // non-null.
    val showCategory = catStats != null && catStats.sampleCount >= 3
    val primary = if (showCategory) catStats!! else stats.overall
    // Anzeigename: bekannte Tags werden lokalisiert (SharedFoodCategories.labelOf), freie
    // Tags bekommen einen Großbuchstaben am Anfang; ein leerer Key ergibt einen leeren Namen.
    val categoryDisplay = categoryKey?.trim()?.takeIf { it.isNotEmpty() }?.let { raw ->
        val lower = raw.lowercase()
        // Known tags are looked up by their lowercased form. Free tags keep their original casing
        // apart from the first letter, so "pasta salad" becomes "Pasta salad".
        if (lower in SharedFoodCategories.ALL) SharedFoodCategories.labelOf(lower)
        else raw.replaceFirstChar { it.uppercase() }
    } ?: ""

    val score = primary.consistencyScore
    // The score is truncated, not rounded, so 0.849 shows as 84% and, being below 0.85, is
    // coloured amber.
    val scorePct = (score * 100).toInt()
    // These thresholds compare the raw 0–1 fraction, not the percentage.
    val scoreColor = when {
        score >= 0.85    -> CarbCamColors.accentGreen
        score >= 0.65    -> CarbCamColors.accentAmber
        else                          -> CarbCamColors.accentRed
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(CarbCamColors.surfaceDim, RoundedCornerShape(8.dp))
            .border(1.dp, CarbCamColors.border, RoundedCornerShape(8.dp))
            .padding(10.dp),
    ) {
        // This flag is declared outside the collapsible body, so it keeps its value across
        // collapse and expand.
        var showTip by remember { mutableStateOf(false) }

        // Header-Row: Titel links, "X%" + Collapse-Indikator rechts, danach Info-Icon
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weighted to take all width left of the info icon, so a tap anywhere on the title,
            // score or arrow toggles collapse. A null indication suppresses the ripple.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) { collapsed = !collapsed },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("🎯", fontSize = 16.sp)
                Spacer(Modifier.width(6.dp))
                Text(
                    if (showCategory) SharedI18n.statsConsistencyTitleCategory(categoryDisplay)
                    else I18n.consistencyTitleGlobal,
                    color = CarbCamColors.textPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    "$scorePct%",
                    color = scoreColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Black,
                    fontFamily = FontFamily.Monospace,
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    if (collapsed) "▾" else "▴",
                    color = CarbCamColors.textMuted,
                    fontSize = 12.sp,
                )
            }
            Spacer(Modifier.width(8.dp))
            // The icon is a separate click target outside the collapse row, so opening the tip
            // does not toggle collapse.
            Icon(
                imageVector = Icons.Filled.Info,
                contentDescription = null,
                tint = CarbCamColors.textMuted,
                modifier = Modifier
                    .size(16.dp)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) { showTip = true },
            )
        }

        // Body nur wenn nicht eingeklappt.
        if (!collapsed) {
            Spacer(Modifier.height(6.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(4.dp)
                    .background(CarbCamColors.border.copy(alpha = 0.3f))
            ) {
                // The fill width is the score fraction of the track, so 0.72 fills 72% in the same
                // colour as the percentage.
                Box(
                    Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(score.toFloat())
                        .background(scoreColor)
                )
            }
            Spacer(Modifier.height(6.dp))
            // With no overrides, every sample took the AI value, so only the count is shown and no
            // difference figures.
            val summary = if (primary.overrideCount == 0) {
                SharedI18n.statsConsistencyAllTaken(primary.sampleCount)
            } else {
                // A plus is added only for positive means, since negative values keep their own
                // minus through toInt. For example, −7.8 yields "" and −7, while 12.3 yields "+"
                // and 12; toInt truncates toward zero.
                val sign = if (primary.meanDiffG > 0) "+" else ""
                SharedI18n.statsConsistencyCorrected(
                    primary.overrideCount,
                    primary.sampleCount,
                    sign,
                    primary.meanDiffG.toInt(),
                    primary.meanAbsDiffG.toInt(),
                )
            }
            Text(
                summary,
                color = CarbCamColors.textMuted,
                fontSize = 11.sp,
            )
            if (showCategory) {
                // Shown only in category mode, so the global percentage stays visible beneath the
                // category score.
                Text(
                    SharedI18n.statsConsistencyOverallLine((stats.overall.consistencyScore * 100).toInt()),
                    color = CarbCamColors.textMuted,
                    fontSize = 10.sp,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
            // The dialog sits inside the expanded body, so a tip requested while collapsed appears
            // once the card is expanded again. Dismissing it resets the flag.
            if (showTip) {
                TooltipDialog(SharedI18n.statsAccuracyTip) { showTip = false }
            }
        }
    }
}
