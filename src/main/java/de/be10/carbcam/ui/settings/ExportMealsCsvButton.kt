/*
 * Settings button that starts a meal CSV export on a coroutine scope supplied by the caller. It
 * passes the application object and the given context to exportMealsCsv. The click lambda is
 * remembered per context and scope.
 */
package de.be10.carbcam.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.be10.carbcam.CarbCamApp
import de.be10.carbcam.ui.components.CarbCamSecondaryButton
import de.be10.carbcam.util.I18n
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ColumnScope.ExportMealsCsvButton(exportCtx: Context, exportScope: CoroutineScope) {
    CarbCamSecondaryButton(
        text = I18n.exportMealsCSV,
        onClick = remember(exportCtx, exportScope) {
            {
                val appRef = exportCtx.applicationContext as CarbCamApp
                exportScope.launch { exportMealsCsv(appRef, exportCtx) }
                Unit
            }
        },
    )
}
