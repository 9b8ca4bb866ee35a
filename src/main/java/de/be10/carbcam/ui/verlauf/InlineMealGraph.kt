/*
 * Builds the expanded view of one meal: its BG chart with bolus, carb and temp-basal markers, an
 * optional assessment, the absorption curve, a food line, an AI analysis block and a list of
 * similar meals whose curves can be drawn beside this one. groupDosesFor turns the other members
 * of the meal's group into extra doses, which the chart adds to the same carbs-on-board curve. All
 * data and callbacks come from the caller; the only local state is the tapped treatment, the press
 * progress and the text-to-speech engine. BgAnalysisBlock and SimilarBlock draw their parts and
 * send every user action back through the callbacks.
 */
package de.be10.carbcam.ui.verlauf

import android.speech.tts.TextToSpeech
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.be10.carbcam.shared.api.CarbCamMeal
import de.be10.carbcam.shared.api.SharedNsProfile
import de.be10.carbcam.shared.util.SharedAbsorption
import de.be10.carbcam.shared.util.SharedBasalProfile
import de.be10.carbcam.ui.components.BgGraph
import de.be10.carbcam.ui.components.MealAssessmentSection
import de.be10.carbcam.ui.components.AbsorptionCurve
import de.be10.carbcam.ui.components.TreatmentPopup
import de.be10.carbcam.ui.components.TreatmentTap
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n
import de.be10.carbcam.viewmodel.VerlaufViewModel
import de.be10.carbcam.viewmodel.VerlaufViewModel.BgAnalysisState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The other meals of [meal]'s group, as extra doses on its carbs-on-board curve. */
fun groupDosesFor(meal: CarbCamMeal, meals: List<CarbCamMeal>): List<SharedAbsorption.MealCob> {
    // A meal without a group id has no partners, so no extra doses are added.
    val groupId = meal.groupId ?: return emptyList()
    // Members are matched by group id and the meal itself is dropped by nsId, so any other entry
    // with the same nsId is left out as well.
    return meals.filter { it.groupId == groupId && it.nsId != meal.nsId }.map {
        // relMin is the partner's offset in minutes from this meal: a partner eaten 45 min later
        // gives 2_700_000 / 60_000 = 45.0, and one eaten earlier gives a negative value. User
        // carbs win over AI carbs; a missing GI falls back to 50, FPE to 0 g and its delay to 180
        // min.
        SharedAbsorption.MealCob(
            relMin = ((it.createdAtMs - meal.createdAtMs) / 60_000.0).toFloat(),
            carbsG = it.userCarbs ?: it.aiCarbs,
            gi = it.gi ?: 50,
            fpeG = it.fpeCarbsG ?: 0,
            fpeDelayMin = it.fpeDelayMin ?: 180,
        )
    }
}

/** The body of the meal sheet: BG curve with treatments, assessment, AI analysis and similar meals. */
@Composable
internal fun InlineMealGraph(
    meal: CarbCamMeal,
    groupDoses: List<SharedAbsorption.MealCob>,
    showAssessment: Boolean,
    bgLoading: Boolean,
    bgData: List<VerlaufViewModel.BgPoint>,
    boluses: List<VerlaufViewModel.BolusMarker>,
    carbsExtra: List<VerlaufViewModel.CarbMarker>,
    tbrs: List<VerlaufViewModel.TbrMarker>,
    @Suppress("UNUSED_PARAMETER") basalProfile: SharedBasalProfile?,
    units: String,
    bgAnalysis: BgAnalysisState,
    analysisEnabled: Boolean,
    onAnalyze: () -> Unit,
    onDoctorAnalyze: () -> Unit,
    onReanalyze: () -> Unit,
    onLoadSimilar: () -> Unit,
    similarMeals: List<VerlaufViewModel.SimilarMeal>,
    similarSelectedIds: Set<Long>,
    similarCompareSeries: Map<Long, List<VerlaufViewModel.BgPoint>>,
    similarCompareMarkers: Map<Long, VerlaufViewModel.MarkerSet>,
    similarCompareLoading: Boolean,
    onToggleSimilar: (Long) -> Unit,
    onLoadCompare: () -> Unit,
    onJumpTo: (Long) -> Unit,
    onDetails: (CarbCamMeal) -> Unit,
    photos: Map<Long, List<String>>,
    nsProfile: SharedNsProfile?,
    @Suppress("UNUSED_PARAMETER") assessmentRevealedMs: Set<Long>,
    meals: List<CarbCamMeal>,
) {
    // Holds the treatment marker tapped in the chart; while it is non-null the popup below is
    // shown, and closing the popup clears it.
    val tap = remember { mutableStateOf<TreatmentTap?>(null) }
    // The carbs used throughout the view: the user's corrected value if set, otherwise the AI
    // estimate.
    val carbs = meal.userCarbs ?: meal.aiCarbs
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The bar sits above the chart while BG data loads; the chart still draws with whatever
        // bgData holds at that moment.
        if (bgLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        BgGraph(
            data = bgData,
            units = units,
            mealTimeMs = meal.createdAtMs,
            boluses = boluses,
            carbsExtra = carbsExtra,
            tbrs = tbrs,
            onTreatmentTap = { tap.value = it },
            absorptionCarbsG = carbs,
            absorptionGi = meal.gi,
            absorptionFpeG = meal.fpeCarbsG,
            absorptionFpeDelayMin = meal.fpeDelayMin,
            groupCobDoses = groupDoses,
        )
        tap.value?.let { TreatmentPopup(it, meal.createdAtMs) { tap.value = null } }
        // The assessment compares against BG points, so it is skipped when bgData is empty even if
        // showAssessment is set.
        if (showAssessment && bgData.isNotEmpty()) {
            // visBolusU sums every bolus marker shown; visCarbsG sums the extra carb markers and
            // truncates to whole grams, e.g. 12.5 + 8.0 gives 20.
            MealAssessmentSection(
                meal, bgData, boluses, carbsExtra, nsProfile, units,
                visBolusU = boluses.sumOf { it.units },
                visCarbsG = carbsExtra.sumOf { it.grams }.toInt(),
            )
        }
        // Extra carb markers go in as (relMin, grams) pairs, so the curve also takes in carbs
        // eaten after the meal.
        AbsorptionCurve(carbs, meal.gi, meal.fpeCarbsG, meal.fpeDelayMin, extraCarbs = carbsExtra.map { it.relMin to it.grams })
        // Food names appear as text only when no photos are stored under the meal's createdAtMs;
        // tapping the text opens the details.
        if (photos[meal.createdAtMs].isNullOrEmpty() && meal.foods.isNotEmpty()) {
            Text(meal.foods.joinToString(", ") { it.name }, color = CarbCamColors.textSecondary, fontSize = 12.sp,
                modifier = Modifier.clickable { onDetails(meal) })
        }
        if (analysisEnabled) BgAnalysisBlock(bgAnalysis, onAnalyze, onDoctorAnalyze, onReanalyze)
        SimilarBlock(
            meal, meals, similarMeals, similarSelectedIds, similarCompareSeries, similarCompareMarkers, similarCompareLoading,
            units, onLoadSimilar, onToggleSimilar, onLoadCompare, onJumpTo,
        )
    }
}

/** Analyze button (tap: analysis, hold: doctor analysis), then the answer with read-aloud. */
@Composable
private fun BgAnalysisBlock(state: BgAnalysisState, onAnalyze: () -> Unit, onDoctorAnalyze: () -> Unit, onReanalyze: () -> Unit) {
    // The scope, press flag and progress are shared with bgAnalysisPress, which receives them on
    // every gesture.
    val scope = rememberCoroutineScope()
    val pressActive = remember { mutableStateOf(false) }
    val pressProgress = remember { mutableStateOf(0f) }
    val ctx = LocalContext.current
    // The engine is created on the first read-aloud tap and then kept across recompositions;
    // speaking tracks whether an utterance is playing and decides what the next tap does.
    val tts = remember { mutableStateOf<TextToSpeech?>(null) }
    val speaking = remember { mutableStateOf(false) }
    // Keyed on Unit, so the effect is set up once; its onDispose runs only when the block leaves
    // composition, handing the TTS state to TtsDisposer before BgAnalysisDisposable runs.
    DisposableEffect(Unit) { onDispose { TtsDisposer(tts, speaking).dispose(); BgAnalysisDisposable(ctx).dispose() } }
    Column(
        Modifier.fillMaxWidth().background(CarbCamColors.surface, RoundedCornerShape(12.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Each gesture goes to bgAnalysisPress with a 1500 ms threshold, onAnalyze for a tap and
        // onDoctorAnalyze for a hold.
        Box(
            Modifier.fillMaxWidth().background(CarbCamColors.surfaceDim, RoundedCornerShape(8.dp))
                .pointerInput(Unit) { awaitEachGesture { bgAnalysisPress(scope, 1500, onAnalyze, pressActive, onDoctorAnalyze, pressProgress) } }
                .padding(10.dp),
            contentAlignment = Alignment.Center,
        ) { Text(I18n.bgAnalysis, color = CarbCamColors.accentBright, fontWeight = FontWeight.Bold) }
        // The bar appears only while a press is active; its progress is passed as a lambda, so it
        // is read when the bar draws.
        if (pressActive.value) LinearProgressIndicator({ pressProgress.value }, Modifier.fillMaxWidth())
        // Idle shows a hint, Loading a spinner, Error the message in red, and Success the answer
        // with read-aloud and re-analyse buttons.
        when (state) {
            BgAnalysisState.Idle -> Text(I18n.bgAnalysisHint, color = CarbCamColors.textMuted, fontSize = 12.sp)
            BgAnalysisState.Loading -> CircularProgressIndicator(Modifier.size(20.dp))
            is BgAnalysisState.Error -> Text(state.message, color = CarbCamColors.accentRed, fontSize = 13.sp)
            is BgAnalysisState.Success -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(I18n.bgAnalysis, color = CarbCamColors.textMuted, fontSize = 12.sp, modifier = Modifier.weight(1f))
                    // The button has three cases: while speaking with an engine it stops the
                    // speech; with no engine yet it creates one and speaks after init; with an
                    // idle engine it speaks again. QUEUE_FLUSH drops anything still queued.
                    IconButton(onClick = {
                        val engine = tts.value
                        if (speaking.value && engine != null) { engine.stop(); speaking.value = false }
                        else if (engine == null) {
                            // TextToSpeech initialises asynchronously, so the first utterance is
                            // started from the init callback, and only when the status is SUCCESS;
                            // the progress listener is attached there, before speak, so that
                            // speaking follows this utterance.
                            tts.value = TextToSpeech(ctx) { status ->
                                if (status == TextToSpeech.SUCCESS) {
                                    tts.value?.setOnUtteranceProgressListener(SpeakingStateListener(speaking))
                                    // "bg-analysis" is the utterance id handed to the progress
                                    // listener's callbacks.
                                    tts.value?.speak(state.text, TextToSpeech.QUEUE_FLUSH, null, "bg-analysis")
                                }
                            }
                        } else engine.speak(state.text, TextToSpeech.QUEUE_FLUSH, null, "bg-analysis")
                    }) { ReadAloudIcon(speaking)() }
                    TextButton(onClick = onReanalyze) { Text(I18n.analyze, fontSize = 12.sp) }
                }
                Text(state.text, color = CarbCamColors.textPrimary, fontSize = 13.sp)
            }
        }
    }
}

/** Similar meals with checkboxes; the chosen ones are drawn as curves next to this meal's. */
@Composable
private fun SimilarBlock(
    meal: CarbCamMeal,
    meals: List<CarbCamMeal>,
    similarMeals: List<VerlaufViewModel.SimilarMeal>,
    selectedIds: Set<Long>,
    series: Map<Long, List<VerlaufViewModel.BgPoint>>,
    markers: Map<Long, VerlaufViewModel.MarkerSet>,
    loading: Boolean,
    units: String,
    onLoadSimilar: () -> Unit,
    onToggle: (Long) -> Unit,
    onLoadCompare: () -> Unit,
    onJumpTo: (Long) -> Unit,
) {
    // Remembered so the formatter is built once per composition; it uses a German day.month and
    // 24-hour time pattern.
    val fmt = remember { SimpleDateFormat("dd.MM. HH:mm", Locale.GERMAN) }
    val palette = CarbCamColors.comparePalette
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Similar meals are requested only on this tap; until then similarMeals may be empty and
        // no rows are shown.
        TextButton(onClick = onLoadSimilar) { Text(I18n.similarMealsFull) }
        similarMeals.forEach { sm ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Meals are identified by createdAtMs both in the selection set and in the toggle
                // callback.
                Checkbox(sm.meal.createdAtMs in selectedIds, { onToggle(sm.meal.createdAtMs) })
                Text(
                    fmt.format(Date(sm.meal.createdAtMs)) + " · " + sm.meal.foods.joinToString(", ") { it.name } +
                        " · ${sm.meal.userCarbs ?: sm.meal.aiCarbs} g",
                    fontSize = 12.sp, color = CarbCamColors.textSecondary,
                    modifier = Modifier.weight(1f).clickable { onJumpTo(sm.meal.createdAtMs) },
                )
            }
        }
        // The compare button appears once at least one meal is checked and is disabled while a
        // comparison loads.
        if (selectedIds.isNotEmpty()) TextButton(onClick = onLoadCompare, enabled = !loading) { Text(I18n.compareGraphs) }
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Each loaded series takes the palette colour at its position in the map's iteration
        // order, wrapping around: with n colours, the (n+1)-th series reuses the first.
        series.entries.forEachIndexed { i, (ms, points) ->
            val m = meals.firstOrNull { it.createdAtMs == ms } ?: meal
            Text(fmt.format(Date(ms)), color = palette[i % palette.size], fontSize = 11.sp, fontWeight = FontWeight.Bold)
            BgGraph(
                data = points,
                units = units,
                mealTimeMs = ms,
                borderColor = palette[i % palette.size],
                boluses = markers[ms]?.boluses.orEmpty(),
                carbsExtra = markers[ms]?.carbsExtra.orEmpty(),
                absorptionCarbsG = m.userCarbs ?: m.aiCarbs,
                modifier = Modifier.height(220.dp),
            )
        }
    }
}
