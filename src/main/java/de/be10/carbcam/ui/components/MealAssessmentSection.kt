/*
 * Shows a card that rates one meal by comparing it with the glucose readings and the boluses given
 * around it. MealAssessmentSection calls computeAssessment inside remember; computeAssessment
 * converts the view-model points, keeps only the boluses near the meal, and passes them to
 * SharedMealNutritionCorrelator.assess. The result sets the verdict label, the border colour, and
 * a list of metric rows built as composable lambdas. The late-carb warning is worked out
 * separately from the carb markers. Every clickable element toggles one shared tip state, and
 * TooltipDialog shows that state while it is non-null.
 */
package de.be10.carbcam.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.be10.carbcam.shared.api.CarbCamMeal
import de.be10.carbcam.shared.api.SharedNsProfile
import de.be10.carbcam.shared.util.SharedAbsorption
import de.be10.carbcam.shared.util.SharedBgUnits
import de.be10.carbcam.shared.util.SharedI18n
import de.be10.carbcam.shared.util.SharedMealNutritionCorrelator
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n
import de.be10.carbcam.viewmodel.VerlaufViewModel

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Essensbewertung: Korrelation zwischen Mahlzeit, Insulingabe und BZ-Verlauf.
 * Zeigt Baseline, Peak, Rise und Endniveau sowie das Urteil der Engine.
 */
@Composable
fun MealAssessmentSection(
    meal: CarbCamMeal,
    bgData: List<VerlaufViewModel.BgPoint>,
    boluses: List<VerlaufViewModel.BolusMarker>,
    carbMarkers: List<VerlaufViewModel.CarbMarker> = emptyList(),
    profile: SharedNsProfile?,
    units: String = "mg",
    /** Im Bewertungsfenster sichtbare Behandlungen: Bolus, Carbs, TBR netto. */
    visBolusU: Double = 0.0,
    visCarbsG: Int = 0,
    visTbrNetU: Double = 0.0,
    modifier: Modifier = Modifier,
) {
    // Re-compute when any of these change. createdAtMs is used as key rather
    // than the meal object.
    val assessment = remember(meal.createdAtMs, meal.userCarbs, meal.aiCarbs, bgData, boluses, profile) {
        // Recomputes only when one of these keys changes by equality. The meal fields read inside
        // are keys, so changing the carbs also recomputes the result.
        computeAssessment(meal, bgData, boluses, profile)
    }

    // Warnung, wenn Carbs nach der Mahlzeit (ab 15 min bis zum Ende des
    // Bewertungsfensters) die Bewertung verfälschen
    // (siehe [SharedAbsorption.lateCarbsDistortAssessment]).
    val lateCarbWarn: String? = remember(meal.createdAtMs, meal.gi, meal.fpeCarbsG, carbMarkers) {
        // Missing values fall back to a GI of 50 and 0 g of fat-protein carbs, so the window end
        // can always be computed.
        val rawGi = meal.gi ?: 50
        val rawFpe = meal.fpeCarbsG ?: 0
        // The window end is compared against each marker's relMin, so both must use the same
        // minute scale relative to the meal.
        val windowEnd = SharedAbsorption.assessmentWindowMin(rawGi, rawFpe).toFloat()
        // The lower bound is strict and the upper bound inclusive. Example: with markers at 10,
        // 15, 20 and 90 and a windowEnd of 60, only the marker at 20 is summed.
        val recentCarbs = carbMarkers
            .filter { it.relMin > 15f && it.relMin <= windowEnd }
            .sumOf { it.grams }
        // A user-entered carb value wins over the AI estimate, which matches the carbs used in
        // computeAssessment.
        val userCarbs = meal.userCarbs ?: meal.aiCarbs
        if (SharedAbsorption.lateCarbsDistortAssessment(
                recentCarbs, userCarbs,
            )
        ) {
            // The summed grams are rounded for the message, so 22.6 g is shown as 23.
            SharedI18n.mealAssessmentLateCarbsWarning(recentCarbs.roundToInt())
        } else {
            // A null result means the amber warning box is not rendered at all.
            null
        }
    }

    // Ohne BG-Daten oder wenn die Assessment-Engine nichts liefern kann,
    // Block komplett ausblenden — nicht "Unzureichende Daten" zeigen.
    if (bgData.isEmpty() || (assessment.baselineBgMgDl <= 0 && assessment.peakBgMgDl <= 0)) return

    // This is the only tooltip state, so at most one dialog is open at a time. Each toggle
    // compares the tip texts by string equality, so clicking the element whose text is currently
    // shown closes it again.
    var tip by remember { mutableStateOf<String?>(null) }

    // An insufficient-data verdict still renders the rows, but it hides the confidence figure and
    // the verdict label.
    val isUnzureichend = assessment.assessment == SharedMealNutritionCorrelator.MealAssessment.UNZUREICHENDE_DATEN
    val assessLabel = assessmentLabel(assessment.assessment)
    // Here the muted colour is chosen directly; assessmentColor would give the same colour for
    // this case.
    val assessColor = if (isUnzureichend) CarbCamColors.textMuted else assessmentColor(assessment.assessment)
    // Confidence is scaled by 100 and rounded, so 0.734 is shown as 73%.
    val confidencePct = (assessment.confidence * 100).roundToInt()
    val u = SharedBgUnits.suffix(units)

    // Tooltip-Texte
    val tipConfidence = SharedI18n.mealAssessmentConfidenceTip
    // Some tip texts depend on the display unit, so they are built from units on each composition.
    val tipPeak = SharedI18n.mealAssessmentPeakTip(units)
    val tipBaseline = SharedI18n.mealAssessmentBaselineTip
    val tipBolus = SharedI18n.mealAssessmentBolusTip

    // Response-Quality (Abfallkurve): nur wenn ein Rise vorhanden ist,
    // sonst "—" statt eines Werts.
    val riseForQuality = assessment.excursionMgDl
    // The drop row appears only when the engine supplied a drop value and the rise is positive.
    val realDrop = assessment.dropPerUnitMgDl != null && riseForQuality > 0
    // The drop is formatted in the display unit and then labelled as glucose unit per insulin
    // unit.
    val dropStr = assessment.dropPerUnitMgDl?.let { v ->
        "${SharedBgUnits.format(v, units)} $u/${SharedI18n.insulinUnit}"
    } ?: I18n.noValueShort
    // Effektiver Bolus-Anteil in Prozent
    val effStr = assessment.effectiveBolusPct?.let { "$it%" } ?: I18n.noValueShort
    val tipRise = SharedI18n.mealAssessmentRiseTip(units)
    val tipDrop = SharedI18n.mealAssessmentDropTip(units)
    val tipEff = SharedI18n.mealAssessmentEffBolusTip
    val tipEnd = SharedI18n.mealAssessmentEndTip(units)
    val tipCorrection = SharedI18n.mealAssessmentCorrectionTip(units)

    // Farb-Mappings: Peak, Rise, Ende jeweils individuell.
    // Baseline bleibt neutral (kein Urteil möglich).
    val peakColor = when {
        // The thresholds act on the raw mg/dL fields whatever the display unit is. The comparisons
        // are strict: 150 is green, 165 amber and 181 red.
        assessment.peakBgMgDl > 180 -> CarbCamColors.accentRed
        assessment.peakBgMgDl > 150 -> CarbCamColors.accentAmber
        else -> CarbCamColors.accentGreen
    }
    val riseColor = when {
        // A rise of 60 is amber and 81 is red. A zero or negative rise stays green.
        assessment.excursionMgDl > 80 -> CarbCamColors.accentRed
        assessment.excursionMgDl > 50 -> CarbCamColors.accentAmber
        else -> CarbCamColors.accentGreen
    }
    // Order matters: the high checks run first, and the low range 1..79 then catches
    // hypoglycaemia. So 75 is red and 80 is green.
    val endColor = when {
        assessment.endBgMgDl > 180 -> CarbCamColors.accentRed
        assessment.endBgMgDl > 150 -> CarbCamColors.accentAmber
        // An end value of 0 falls through to green, but the end row is hidden in that case anyway.
        assessment.endBgMgDl in 1..79 -> CarbCamColors.accentRed   // Unterzuckerung
        else -> CarbCamColors.accentGreen
    }

    // The peak clock time is the meal timestamp plus peakMinAfter minutes, formatted in the
    // default time zone. Example: a meal at 12:10 with a peak after 45 min shows 12:55.
    val peakTimeStr = remember(meal.createdAtMs, assessment.peakMinAfter) {
        SimpleDateFormat("HH:mm", Locale.GERMAN)
            .format(Date(meal.createdAtMs + assessment.peakMinAfter * 60_000L))
    }
    // Integer division truncates, so an end after 150 min is shown as +2 h. Non-positive values
    // become 0.
    val endHours = if (assessment.endBgMinAfter > 0) assessment.endBgMinAfter / 60 else 0
    // The rows are collected as lambdas so that dividers can be drawn only between rows that are
    // actually present. The order of the add calls is the display order.
    val rows: List<@Composable () -> Unit> = buildList {
        // The baseline row shows no colour judgement and uses the primary text colour.
        if (assessment.baselineBgMgDl > 0) add {
            AssessRow(
                label = SharedI18n.mealAssessmentBaseline,
                value = fmtBg(assessment.baselineBgMgDl, units) + " $u",
                sub = null,
                valueColor = CarbCamColors.textPrimary,
                onClick = { tip = if (tip == tipBaseline) null else tipBaseline },
            )
        }
        // The sub line combines the minutes after the meal with the peak clock time computed
        // above.
        if (assessment.peakBgMgDl > 0) add {
            AssessRow(
                label = SharedI18n.mealAssessmentPeakLabel,
                value = fmtBg(assessment.peakBgMgDl, units) + " $u",
                sub = "+${assessment.peakMinAfter} min · $peakTimeStr",
                valueColor = peakColor,
                onClick = { tip = if (tip == tipPeak) null else tipPeak },
            )
        }
        // This row depends on the baseline rather than on the rise, so a zero or negative rise is
        // still shown whenever a baseline exists.
        if (assessment.baselineBgMgDl > 0) add {
            AssessRow(
                label = SharedI18n.mealAssessmentRiseLabel,
                value = fmtBgSigned(assessment.excursionMgDl, units) + " $u",
                sub = null,
                valueColor = riseColor,
                onClick = { tip = if (tip == tipRise) null else tipRise },
            )
        }
        // The sub line shows the raw mg/dL end value next to the hours, even when the main value
        // uses another display unit.
        if (assessment.endBgMgDl > 0) add {
            AssessRow(
                label = SharedI18n.mealAssessmentEndLabel,
                value = fmtBg(assessment.endBgMgDl, units) + " $u",
                sub = "+${endHours} h · ${assessment.endBgMgDl}",
                valueColor = endColor,
                onClick = { tip = if (tip == tipEnd) null else tipEnd },
            )
        }
        // Bolus + daraus erwartete Kohlenhydrate als Unterzeile.
        if (assessment.totalBolusIE > 0) add {
            // When the engine supplies no carb equivalent for the bolus, the sub line is left out.
            val carbsEq = assessment.expectedCarbsFromBolus
            AssessRow(
                label = SharedI18n.mealAssessmentBolusLabel,
                value = "%.2f ".format(assessment.totalBolusIE) + SharedI18n.insulinUnit,
                sub = carbsEq?.let { "≈ $it g" },
                valueColor = CarbCamColors.textPrimary,
                onClick = { tip = if (tip == tipBolus) null else tipBolus },
            )
        }
        // Response-Quality + Insulinwirksamkeit
        if (realDrop) add {
            // The caller's realDrop check guarantees that dropPerUnitMgDl is non-null here.
            AssessRow(
                label = SharedI18n.mealAssessmentDropLabel,
                value = dropStr,
                sub = null,
                valueColor = CarbCamColors.textPrimary,
                onClick = { tip = if (tip == tipDrop) null else tipDrop },
            )
        }
        // The row depends only on the value being non-null, whatever the rise is.
        if (assessment.effectiveBolusPct != null) add {
            AssessRow(
                label = SharedI18n.mealAssessmentEffBolusLabel,
                value = effStr,
                sub = null,
                valueColor = CarbCamColors.textPrimary,
                onClick = { tip = if (tip == tipEff) null else tipEff },
            )
        }
        // Korrektur-Insulin, nur wenn mehr als 0.05 IE.
        if (assessment.correctionInsulinIE > 0.05) add {
            // Corrections of 0.05 IE or less, such as 0.03, are hidden. Shown values get an
            // explicit plus sign and an amber colour.
            AssessRow(
                label = SharedI18n.mealAssessmentCorrectionLabel,
                value = "+%.2f ".format(assessment.correctionInsulinIE) + SharedI18n.insulinUnit,
                sub = null,
                valueColor = CarbCamColors.accentAmber,
                onClick = { tip = if (tip == tipCorrection) null else tipCorrection },
            )
        }
        // Bolus, Carbs und TBR netto im Bewertungsfenster als Chips,
        // nur wenn mindestens einer davon vorhanden ist.
        if (visBolusU > 0.0001 || visCarbsG > 0 || kotlin.math.abs(visTbrNetU) > 0.005) add {
            // The small thresholds suppress values that are effectively zero. Example: a net TBR
            // of -0.003 U adds no chip row.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Info-Bubble vor den Chips.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .clickableNoIndication {
                            // The label side takes the remaining width through weight, which
                            // pushes the chips to the right edge.
                            tip = if (tip == SharedI18n.bgStatsTreatmentsInfo)
                                null
                            else
                                SharedI18n.bgStatsTreatmentsInfo
                        },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Text(
                        text = SharedI18n.bgStatsTreatments,
                        color = CarbCamColors.textMuted,
                        fontSize = 13.sp,
                    )
                    Spacer(Modifier.width(3.dp))
                    Icon(
                        imageVector = Icons.Filled.Info,
                        contentDescription = null,
                        modifier = Modifier.size(13.dp),
                        tint = CarbCamColors.textMuted,
                    )
                }
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    // Each chip uses the same threshold as the enclosing condition, so this row
                    // always shows at least one chip.
                    if (visBolusU > 0.0001) MiniTreatmentChip(
                        CarbCamColors.chartBolus,
                        "%.1f".format(visBolusU) + SharedI18n.insulinUnit,
                    )
                    if (visCarbsG > 0) MiniTreatmentChip(
                        CarbCamColors.accentOrange,
                        "${visCarbsG}g",
                    )
                    if (kotlin.math.abs(visTbrNetU) > 0.005) {
                        // Only positive values get an explicit plus sign, because negative values
                        // carry their own minus from the format. Example: 0.42 gives "+0.4" and
                        // -0.58 gives "-0.6".
                        val sign = if (visTbrNetU > 0) "+" else ""
                        // A negative net TBR is cyan and a positive one is purple.
                        val color = if (visTbrNetU < 0) CarbCamColors.accentCyan
                                    else CarbCamColors.accentPurple
                        MiniTreatmentChip(
                            color,
                            "$sign%.1f".format(Locale.US, visTbrNetU) + SharedI18n.insulinUnit,
                        )
                    }
                }
            }
        }
    }

    // The card border uses the verdict colour at half alpha, so the verdict is visible even where
    // the label is hidden.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(CarbCamColors.surfaceDim, RoundedCornerShape(14.dp))
            .border(
                1.dp,
                assessColor.copy(alpha = 0.5f),
                RoundedCornerShape(14.dp),
            )
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        // Header: Titel + Confidence, darunter das Urteil
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("\uD83E\uDE7A", fontSize = 16.sp)
            Text(
                " ${SharedI18n.mealAssessmentTitle}",
                color = CarbCamColors.textMuted,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            // The confidence figure and its tooltip are left out for the insufficient-data
            // verdict.
            if (!isUnzureichend) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.clickableNoIndication {
                        tip = if (tip == tipConfidence) null else tipConfidence
                    },
                ) {
                    Text(
                        "$confidencePct%",
                        color = CarbCamColors.textMuted,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.width(3.dp))
                    Icon(
                        Icons.Filled.Info,
                        contentDescription = null,
                        modifier = Modifier.size(13.dp),
                        tint = CarbCamColors.textMuted,
                    )
                }
            }
        }
        // The verdict label uses the colour from assessmentColor.
        if (!isUnzureichend) {
            Text(
                assessLabel,
                color = assessColor,
                fontSize = 15.sp,
                fontWeight = FontWeight.Black,
                modifier = Modifier.padding(top = 4.dp),
            )
        }

        // Hinweis, wenn spätere Carbs die Bewertung verfälschen.
        if (lateCarbWarn != null) {
            // The warning sits between the verdict and the metric rows.
            Spacer(Modifier.height(6.dp))
            Text(
                text = lateCarbWarn,
                color = CarbCamColors.accentAmber,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        CarbCamColors.accentAmber.copy(alpha = 0.12f),
                        RoundedCornerShape(8.dp),
                    )
                    .border(
                        1.dp,
                        CarbCamColors.accentAmber.copy(alpha = 0.4f),
                        RoundedCornerShape(8.dp),
                    )
                    .padding(horizontal = 8.dp, vertical = 6.dp),
            )
        }

        Spacer(Modifier.height(4.dp))

        // Rows mit klickbaren Tooltips
        rows.forEachIndexed { idx, row ->
            if (idx > 0) {
                // A thin divider is drawn before every row except the first.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(CarbCamColors.border.copy(alpha = 0.4f)),
                )
            }
            row()
        }
    }

    // The dialog stays composed while tip is non-null. Dismissing it clears the shared state, so
    // the next click on any element opens its tip.
    tip?.let { msg ->
        TooltipDialog(msg, onDismiss = { tip = null })
    }
}

@Composable
fun TooltipDialog(tip: String, onDismiss: () -> Unit) {
    // Both the close button and a dismissal outside the dialog call onDismiss. The title is always
    // the assessment title, and long tip texts scroll.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(SharedI18n.uiClose, color = CarbCamColors.accentBright)
            }
        },
        title = {
            Text(
                SharedI18n.mealAssessmentTitle,
                color = CarbCamColors.textPrimary,
                fontWeight = FontWeight.Bold,
            )
        },
        text = {
            Text(
                tip,
                color = CarbCamColors.textPrimary,
                fontSize = 13.sp,
                modifier = Modifier.verticalScroll(rememberScrollState()),
            )
        },
        containerColor = CarbCamColors.surfaceDim,
    )
}

/** Klickbar ohne Ripple-Indication. */
private fun Modifier.clickableNoIndication(onClick: () -> Unit): Modifier = composed {
    // Wrapping this in composed gives each call site its own remembered interaction source, and a
    // null indication suppresses the ripple.
    clickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = null,
        onClick = onClick,
    )
}

/**
 * Klickbare Zeile im Infoblock: Label + ⓘ-Icon links, Value rechts.
 */
@Composable
private fun AssessRow(
    label: String,
    value: String,
    sub: String?,
    valueColor: androidx.compose.ui.graphics.Color,
    onClick: () -> Unit,
) {
    // The whole row is the click target. The label and icon take the weighted left part, and the
    // value column is right-aligned.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickableNoIndication(onClick)
            .padding(vertical = 7.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.weight(1f),
        ) {
            Text(
                label,
                color = CarbCamColors.textMuted,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.width(3.dp))
            Icon(
                Icons.Filled.Info,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = CarbCamColors.textMuted,
            )
        }
        Spacer(Modifier.width(6.dp))
        Column(
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.Top,
        ) {
            // The value and the sub line are limited to one line each, so long strings do not wrap
            // inside the row.
            Text(
                value,
                color = valueColor,
                fontSize = 13.sp,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            if (sub != null) {
                Text(
                    sub,
                    color = CarbCamColors.textMuted,
                    fontSize = 10.sp,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Kompakter Treatment-Chip: farbiger Wert mit getöntem Hintergrund und Rahmen.
 */
@Composable
private fun MiniTreatmentChip(color: Color, text: String) {
    // The tint and the border are derived from one colour at different alphas, so each chip needs
    // only a single colour argument.
    Box(
        modifier = Modifier
            .background(color.copy(alpha = 0.15f), RoundedCornerShape(5.dp))
            .border(1.dp, color.copy(alpha = 0.4f), RoundedCornerShape(5.dp))
            .padding(horizontal = 5.dp, vertical = 2.dp),
    ) {
        Text(
            text,
            color = color,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * BZ-Display in der vom User gewählten Einheit.
 */
private fun fmtBg(mgDl: Int, units: String): String = SharedBgUnits.format(mgDl.toDouble(), units)

/** Signed Variante für Excursion. */
private fun fmtBgSigned(mgDl: Int, units: String): String = SharedBgUnits.formatSigned(mgDl.toDouble(), units)

/** Re-Berechnet die Bewertung mit denselben Helfer-Funktionen der Engine. */
private fun computeAssessment(
    meal: CarbCamMeal,
    bgData: List<VerlaufViewModel.BgPoint>,
    boluses: List<VerlaufViewModel.BolusMarker>,
    profile: SharedNsProfile?,
): SharedMealNutritionCorrelator.MealAssessmentResult {
    // Glucose readings are converted with toInt, which truncates, so 123.7 becomes 123.
    val bgPts = bgData.map { SharedMealNutritionCorrelator.BgPoint(it.timestampMs, it.bg.toInt()) }
    // Bolus-Fenster: 15 min vor bis 30 min nach dem Mahlzeit-Timestamp
    val fromMs = meal.createdAtMs - 15 * 60_000L
    // The bolus window is inclusive at both ends. Example: for a meal at 12:00, boluses from 11:45
    // to 12:30 count. Boluses with zero or negative units are dropped.
    val toMs = meal.createdAtMs + 30 * 60_000L
    val bolusEvents = boluses
        .filter { (it.tsMs in fromMs..toMs) && it.units > 0 }
        .map { SharedMealNutritionCorrelator.BolusEvent(it.tsMs, it.units) }
    // The context uses the same carb precedence as the warning check: user-entered carbs first,
    // then the AI estimate.
    val ctx = SharedMealNutritionCorrelator.MealContext(
        mealMs = meal.createdAtMs,
        carbsG = meal.userCarbs ?: meal.aiCarbs,
        bgPoints = bgPts,
        boluses = bolusEvents,
        profile = profile,
    )
    return SharedMealNutritionCorrelator.assess(ctx)
}

/**
 * This when is exhaustive over the enum, so a new verdict value must be added here and in
 * assessmentColor.
 */
private fun assessmentLabel(a: SharedMealNutritionCorrelator.MealAssessment): String = when (a) {
    SharedMealNutritionCorrelator.MealAssessment.PASST_GUT -> SharedI18n.mealAssessmentPasstGut
    SharedMealNutritionCorrelator.MealAssessment.ZU_WENIG_BOLUS -> SharedI18n.mealAssessmentZuWenig
    SharedMealNutritionCorrelator.MealAssessment.ZU_VIEL_BOLUS -> SharedI18n.mealAssessmentZuViel
    SharedMealNutritionCorrelator.MealAssessment.ZU_SPAET_GESPRITZT -> SharedI18n.mealAssessmentZuSpaet
    SharedMealNutritionCorrelator.MealAssessment.LANGSAME_WIRKUNG -> SharedI18n.mealAssessmentLangsam
    SharedMealNutritionCorrelator.MealAssessment.UNZUREICHENDE_DATEN -> SharedI18n.mealAssessmentUnzureichendeDaten
}

/**
 * Both too much and too little bolus are red, while late injection and slow action are amber.
 */
private fun assessmentColor(a: SharedMealNutritionCorrelator.MealAssessment): Color = when (a) {
    SharedMealNutritionCorrelator.MealAssessment.PASST_GUT -> CarbCamColors.accentGreen
    SharedMealNutritionCorrelator.MealAssessment.ZU_WENIG_BOLUS -> CarbCamColors.accentRed
    SharedMealNutritionCorrelator.MealAssessment.ZU_VIEL_BOLUS -> CarbCamColors.accentRed
    SharedMealNutritionCorrelator.MealAssessment.ZU_SPAET_GESPRITZT -> CarbCamColors.accentAmber
    SharedMealNutritionCorrelator.MealAssessment.LANGSAME_WIRKUNG -> CarbCamColors.accentAmber
    SharedMealNutritionCorrelator.MealAssessment.UNZUREICHENDE_DATEN -> CarbCamColors.textMuted
}
