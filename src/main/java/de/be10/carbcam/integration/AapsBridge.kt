package de.be10.carbcam.integration

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import de.be10.carbcam.data.repository.LogRepository

/**
 * Öffnet den (gepatchten) AAPS-Bolus-Wizard per explizitem Intent an das erkannte Paket.
 *
 * Das Zielpaket wird per [findInstalledPackage] gesucht: zuerst ein gesetzter Override,
 * dann die bekannten AAPS-Pakete aus [candidates], zuletzt jedes Paket, das eine Activity
 * für die Action `info.nightscout.androidaps.action.OPEN_BOLUS_WIZARD` registriert hat.
 */
object AapsBridge {

    private const val ACTION_OPEN_WIZARD = "info.nightscout.androidaps.action.OPEN_BOLUS_WIZARD"

    private const val EXTRA_CARBS = "carbs"
    private const val EXTRA_NOTES = "notes"
    private const val EXTRA_SOURCE = "source"

    private const val SOURCE_TAG = "carbcam"
    private const val TRIO_PACKAGE = "io.github.nightscout.trio"

    /** Package-Namen, die wir als AAPS-Kompatible akzeptieren, in Preference-Reihenfolge. */
    val candidates: List<String> = listOf(
        "info.nightscout.androidaps",      // AAPS
        "info.nightscout.aapspumpcontrol", // AAPS Pump Control
        "info.nightscout.aapsclient",      // AAPS Client
        "info.nightscout.aapsclient2",     // AAPS Client 2
    )

    /**
     * Override (falls gesetzt), dann erstes installiertes Paket aus [candidates];
     * sonst ein Paket, das die Wizard-Action registriert hat.
     */
    fun findInstalledPackage(context: Context, override: String? = null): String? {
        val pm = context.packageManager
        val ordered = buildList {
            // A blank override is ignored. An override equal to a candidate is removed below so it
            // appears only once.
            if (!override.isNullOrBlank()) add(override)
            addAll(candidates.filter { it != override })
        }
        ordered.firstOrNull { isInstalled(pm, it) }?.let { return it }
        // Letzter Ausweg: jedes fremde Paket, das unsere Action behandeln kann —
        // so erfassen wir auch AAPS-Forks mit umbenannten Paketen.
        return findPatchedPackage(context)
    }

    /**
     * Sucht Pakete (außer dem eigenen), die eine Activity für unsere Intent-Action registriert
     * haben — ein Hinweis auf ein gepatchtes AAPS.
     */
    fun findPatchedPackage(context: Context): String? {
        val pm = context.packageManager
        @Suppress("DEPRECATION")
        val matches = try {
            // A failing query is treated like no match, so the result is null.
            pm.queryIntentActivities(Intent(ACTION_OPEN_WIZARD), 0)
        } catch (_: Exception) { emptyList() }
        // This app's own package is dropped in both branches, so the result is never the caller
        // itself.
        return matches
            .mapNotNull { it.activityInfo?.packageName }
            .filter { it != context.packageName }
            // bevorzugt bekannte AAPS-Pakete, sonst erstes Match
            .firstOrNull { it in candidates } ?: matches
            .mapNotNull { it.activityInfo?.packageName }
            .firstOrNull { it != context.packageName }
    }

    private fun isInstalled(pm: PackageManager, pkg: String): Boolean =
        try { pm.getPackageInfo(pkg, 0); true }
        catch (_: PackageManager.NameNotFoundException) { false }

    /** Anzeigename für die UI. */
    fun detectInstalledLabel(context: Context, override: String? = null): String {
        val pm = context.packageManager
        val hasAaps = candidates.any { isInstalled(pm, it) }
        val hasTrio = isInstalled(pm, TRIO_PACKAGE)
        // Ein Override-Paketname, der "trio" oder "aaps" enthält, hat Vorrang vor der Erkennung.
        val overrideLabel = override?.takeIf { it.isNotBlank() }?.let {
            when {
                // Trio is tested first, so an override containing both "trio" and "aaps" is
                // labelled "Trio".
                it.contains("trio", ignoreCase = true) -> "Trio"
                it.contains("aaps", ignoreCase = true) -> "AAPS"
                else -> null
            }
        }
        // With nothing detected, the label still falls back to "AAPS".
        return overrideLabel ?: when {
            hasAaps && hasTrio -> "AAPS/Trio"
            hasAaps -> "AAPS"
            hasTrio -> "Trio"
            else -> "AAPS"
        }
    }

    /**
     * Startet den (gepatchten) Bolus-Wizard im erkannten Paket und übergibt KH und
     * Mahlzeit-Notiz. Liefert false, wenn kein Paket gefunden wurde oder der Start scheitert.
     *
     * The Intent is explicit towards the found package (setPackage), so only that app can take it.
     * [log] is the app's log (the container's LogRepository); without it all logging is skipped.
     */
    fun openBolusWizard(
        context: Context,
        carbsG: Int,
        mealName: String,
        override: String? = null,
        log: LogRepository? = null,
    ): Boolean {
        val pm = context.packageManager
        // Only used in the logs. It omits the override and any package found by action.
        val installed = candidates.filter { isInstalled(pm, it) }
        val pkg = findInstalledPackage(context, override)
        if (pkg == null) {
            log?.warn("AAPS: kein Paket gefunden", "installed=$installed override=$override")
            return false
        }

        // E.g. "Pasta" gives "CarbCam: Pasta"; a blank name gives "CarbCam". The text is cut to
        // 240 characters below.
        val notes = if (mealName.isBlank()) "CarbCam" else "CarbCam: $mealName"
        val intent = Intent(ACTION_OPEN_WIZARD).apply {
            setPackage(pkg)
            putExtra(EXTRA_CARBS, carbsG)
            putExtra(EXTRA_NOTES, notes.take(240))
            putExtra(EXTRA_SOURCE, SOURCE_TAG)
            // Assignment replaces any earlier flags. NEW_TASK is needed because the context may be
            // the application context, and starting an activity from a non-Activity context
            // without it throws.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }

        // Used only for the log. The start is attempted even when this is null, and that failure
        // ends in the ActivityNotFoundException branch.
        val resolved = intent.resolveActivity(pm)
        log?.info(
            "AAPS: openBolusWizard",
            "pkg=$pkg carbs=${carbsG}g installed=$installed " +
                "resolved=${resolved?.className ?: "NULL"} caller=${context.packageName}",
        )
        // Only these two exceptions become false; any other exception reaches the caller.
        return try {
            context.startActivity(intent)
            log?.info("AAPS: startActivity OK", "pkg=$pkg")
            true
        } catch (e: ActivityNotFoundException) {
            log?.warn("AAPS: ActivityNotFound", "pkg=$pkg (AAPS-Build ohne Patch?)")
            false
        } catch (e: SecurityException) {
            log?.warn("AAPS: SecurityException", "pkg=$pkg msg=${e.message}")
            false
        }
    }

}
