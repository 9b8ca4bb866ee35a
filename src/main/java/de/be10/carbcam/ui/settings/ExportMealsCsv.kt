/*
 * Builds a semicolon-separated CSV from at most 200 cached meals loaded through the app
 * container's Nightscout repository. It sends the result as the text extra of a share chooser. Any
 * exception from loading, formatting or starting the activity is caught and shown as an error
 * toast.
 */
package de.be10.carbcam.ui.settings

import android.content.Context
import android.content.Intent

import de.be10.carbcam.CarbCamApp
import de.be10.carbcam.util.I18n
import de.be10.carbcam.util.appLocale

import java.text.SimpleDateFormat
import java.util.Date

/** Exportiert die zwischengespeicherten Mahlzeiten als CSV über einen Share-Chooser; Fehler landen im ToastBus. */
internal suspend fun exportMealsCsv(app: CarbCamApp, context: Context) {
    val result = runCatching {
        val all = app.container.nightscoutRepository.loadCachedMeals(limit = 200)
        val sb = StringBuilder()
        sb.appendLine(I18n.csvExportHeader)
        all.forEach { m ->
            val ts = SimpleDateFormat("dd.MM.yyyy;HH:mm", appLocale())
                .format(Date(m.createdAtMs))
            // A field containing ; " or a line break is quoted, with inner quotes doubled. For
            // example, Apfel "Bio" becomes "Apfel ""Bio""".
            val foods = m.foods.joinToString(", ") { it.name }.let { f ->
                if (f.any { it == ';' || it == '"' || it == '\n' || it == '\r' }) "\"" + f.replace("\"", "\"\"") + "\"" else f
            }
            // A null value becomes an empty field, keeping every row at the same column count.
            sb.appendLine("$ts;$foods;${m.aiCarbs};${m.userCarbs ?: ""};${m.gi ?: ""};${m.fpeCarbsG ?: ""};${m.kcal ?: ""}")
        }
        val csv = sb.toString()
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/csv"
            putExtra(Intent.EXTRA_TEXT, csv)
            putExtra(Intent.EXTRA_SUBJECT, "CarbCam ${I18n.exportTitle}")
        }
        context.startActivity(Intent.createChooser(send, I18n.exportTitle))
    }
    // With no cached meals, only the header line is shared.
    result.onFailure { e ->
        app.container.toastBus.err(
            I18n.exportFailedWithDetail(e.message ?: I18n.unknown)
        )
    }
}
