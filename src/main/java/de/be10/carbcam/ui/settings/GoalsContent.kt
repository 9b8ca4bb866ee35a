/*
 * Renders a muted hint, then four goal input rows for carbs, kcal, fat and protein. Each row gets
 * its current goal from settings and a setter on the view model.
 */
package de.be10.carbcam.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n
import de.be10.carbcam.viewmodel.SettingsViewModel

@Composable
internal fun ColumnScope.GoalsContent(settings: CarbCamSettings, model: SettingsViewModel) {
    Text(I18n.dailyGoalsHint, color = CarbCamColors.textMuted, fontSize = 11.sp)
    Spacer(Modifier.height(8.dp))
    // Each callback is remembered with model as the key, so it keeps its identity across
    // recompositions. The label joins a localized name with a unit suffix, for example the carbs
    // text plus " (g)".
    GoalInputRow(I18n.carbsShort + " (g)", settings.dailyKhGoal, remember(model) { { value -> model.setDailyKhGoal(value) } })
    Spacer(Modifier.height(6.dp))
    // The kcal row uses a literal label with no localized part.
    GoalInputRow("kcal", settings.dailyKcalGoal, remember(model) { { value -> model.setDailyKcalGoal(value) } })
    Spacer(Modifier.height(6.dp))
    GoalInputRow(I18n.fat + " (g)", settings.dailyFatGoal, remember(model) { { value -> model.setDailyFatGoal(value) } })
    Spacer(Modifier.height(6.dp))
    GoalInputRow(I18n.protein + " (g)", settings.dailyProteinGoal, remember(model) { { value -> model.setDailyProteinGoal(value) } })
}
