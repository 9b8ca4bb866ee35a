/*
 * Shows the in-app log as a modal bottom sheet with level filtering, copy and clear actions, and
 * an expandable block for the last stored crash. The sheet collects `LogRepository.lines` as state
 * and filters it first by the selected level, then, for non-admins, through `SharedLogFilter`. It
 * renders each remaining entry with `LogLineRow`. `FilterPill` holds no state of its own: the
 * selected level lives in `levelFilter` inside the sheet and is written back through each pill's
 * callback. `formatTs` is used both for the list and for the copied text, while `splitMsg` only
 * drives how a row is laid out.
 */
package de.be10.carbcam.ui.log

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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.be10.carbcam.data.repository.LogRepository
import de.be10.carbcam.shared.util.SharedLogFilter
import de.be10.carbcam.ui.components.ThemedDialogSystemBars
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * In-App Log-Viewer Bottom-Sheet.
 * Zeigt alle [de.be10.carbcam.data.repository.LogRepository.lines] mit Filter, Copy und Clear.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LogViewerSheet(
    logRepository: LogRepository,
    onDismiss: () -> Unit,
    /**
     * Wenn true, werden alle Log-Zeilen angezeigt; sonst werden Zeilen ausgeblendet,
     * die SharedLogFilter.isHiddenForNonAdmin für Nicht-Admins verbirgt.
     */
    isAdmin: Boolean = false,
) {
    // With `skipPartiallyExpanded = true` the sheet opens at full height and has no half-expanded
    // resting state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Every new emission of `lines` recomposes the sheet and invalidates the `remember` keys of
    // `filtered` below.
    val lines by logRepository.lines.collectAsState()
    // The only values ever written here are null or the level strings passed by the five pills
    // further down.
    var levelFilter by remember { mutableStateOf<String?>(null) } // null = alle
    val clipboard = LocalClipboardManager.current
    val ctx = LocalContext.current
    // Crash-Anzeige: persistierter Stacktrace des letzten App-Absturzes ("" = keiner).
    val crashText = remember {
        // Any exception while reading the preferences becomes "", and the `isNotBlank` check later
        // hides the crash block in that case. `remember` has no keys, so the value is read once
        // when the sheet enters composition; a crash stored afterwards only shows once the sheet
        // is reopened.
        runCatching {
            ctx.getSharedPreferences("carbcam_crash", Context.MODE_PRIVATE)
                .getString("crash_text", "")
                .orEmpty()
        }.getOrDefault("")
    }
    // The block starts collapsed each time the sheet is composed anew; tapping it flips this flag.
    var crashExpanded by remember { mutableStateOf(false) }

    // Admin-Gate: Nicht-Admins sehen nur Zeilen, die SharedLogFilter.isHiddenForNonAdmin nicht ausblendet.
    val filtered = remember(lines, levelFilter, isAdmin) {
        // Levels are compared by exact, case-sensitive string equality, so the "warn" pill does
        // not match a line whose level is "WARN".
        val levelFiltered = if (levelFilter == null) lines else lines.filter { it.level == levelFilter }
        // The admin gate runs after the level filter, and both must pass. The header compares
        // `filtered.size` with `lines.size`, so a non-admin may see something like "Logs (3/10)",
        // where hidden lines still count in the total.
        if (isAdmin) levelFiltered
        else levelFiltered.filter { !SharedLogFilter.isHiddenForNonAdmin(it.msg, it.level) }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = CarbCamColors.surface,
        contentColor = CarbCamColors.textPrimary,
    ) {
        ThemedDialogSystemBars()
        // Gemeinsames Padding für alle Inhaltszeilen inkl. Pills.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 14.dp, vertical = 8.dp),
        ) {
            // Header: Titel mit Zähler links, Aktionen rechts.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Logs (${filtered.size}/${lines.size})",
                    color = CarbCamColors.accentBright,
                    fontWeight = FontWeight.Black,
                    fontSize = 16.sp,
                )
                Row {
                    // The copied text covers only the filtered lines. Each entry is "time TAB
                    // LEVEL TAB msg", with `data` on the next line when present, and entries are
                    // separated by a blank line. For example, ts at 14:03:07, level "warn", msg
                    // "net: timeout" and no data gives "14:03:07\tWARN\tnet: timeout".
                    IconButton(onClick = {
                        val text = filtered.joinToString("\n\n") { l ->
                            val base = "${formatTs(l.ts)}\t${l.level.uppercase()}\t${l.msg}"
                            // Null and empty `data` are treated the same, and both yield only the
                            // base line.
                            l.data?.takeIf { it.isNotEmpty() }?.let { "$base\n$it" } ?: base
                        }
                        clipboard.setText(AnnotatedString(text))
                    }) { Icon(Icons.Default.ContentCopy, "Kopieren", tint = CarbCamColors.textMuted) }
                    // `readDiskLog` is called synchronously inside the click handler. A blank
                    // result is replaced by a placeholder, so the clipboard never receives an
                    // empty string.
                    IconButton(onClick = {
                        // Persistierten Log von der Disk in die Zwischenablage kopieren.
                        val disk = logRepository.readDiskLog().ifBlank { "(Disk-Log leer)" }
                        clipboard.setText(AnnotatedString(disk))
                        Toast.makeText(ctx, I18n.diskLogCopied, Toast.LENGTH_SHORT).show()
                    }) { Icon(Icons.Default.Storage, I18n.diskLogCopy, tint = CarbCamColors.textMuted) }
                    // Clearing goes through the repository only; the list empties once `lines`
                    // emits the change.
                    IconButton(onClick = { logRepository.clear() }) {
                        Icon(Icons.Default.DeleteSweep, "Löschen", tint = CarbCamColors.textMuted)
                    }
                }
            }

            // Letzter Crash — eigener, ausklappbarer Block außerhalb der Liste. Tippen klappt den
            // Stacktrace aus; Kopieren-Icon schreibt ihn in die Clipboard.
            if (crashText.isNotBlank()) {
                // Whitespace-only crash text counts as no crash, so the whole block and its spacer
                // are skipped.
                Spacer(Modifier.height(8.dp))
                // `clickable` is placed before `padding`, so the padded area inside the border
                // also reacts to taps.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(CarbCamColors.accentRed.copy(alpha = 0.10f), RoundedCornerShape(10.dp))
                        .border(1.dp, CarbCamColors.accentRed.copy(alpha = 0.40f), RoundedCornerShape(10.dp))
                        .clickable { crashExpanded = !crashExpanded }
                        .padding(10.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "⚠️ ${I18n.logLastCrash}",
                            modifier = Modifier.weight(1f),
                            color = CarbCamColors.accentRed,
                            fontWeight = FontWeight.Bold,
                            fontSize = 13.sp,
                        )
                        // The icon sits inside the clickable column, but the button handles its
                        // own click, so copying the stacktrace does not toggle the expansion.
                        IconButton(onClick = { clipboard.setText(AnnotatedString(crashText)) }) {
                            Icon(Icons.Default.ContentCopy, "Kopieren", tint = CarbCamColors.textMuted)
                        }
                    }
                    // Long stacktraces are capped at 220dp with their own scroll state; without
                    // the cap the text could take all of the column's height and leave no room for
                    // the log list.
                    if (crashExpanded) {
                        Text(
                            crashText,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = 220.dp)
                                .verticalScroll(rememberScrollState())
                                .padding(top = 6.dp),
                            color = CarbCamColors.textSecondary,
                            fontFamily = FontFamily.Monospace,
                            fontSize = 10.sp,
                            lineHeight = 13.sp,
                        )
                    }
                }
            }

            Spacer(Modifier.height(6.dp))
            // Tapping the pill that is already active writes the same value again, so the "all"
            // pill (value null) is the only way to clear a level filter.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                FilterPill(I18n.allLower, null, levelFilter) { levelFilter = it }
                FilterPill("info", "info", levelFilter) { levelFilter = it }
                FilterPill("warn", "warn", levelFilter) { levelFilter = it }
                FilterPill("error", "error", levelFilter) { levelFilter = it }
                FilterPill("perf", "perf", levelFilter) { levelFilter = it }
            }

            Spacer(Modifier.height(8.dp))

            // This empty state also appears when lines exist but the admin gate hides all of them.
            if (filtered.isEmpty()) {
                Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
                    Text(I18n.logViewerNoEntries, color = CarbCamColors.textMuted, fontSize = 13.sp)
                }
            } else {
                // `weight(1f)` gives the list whatever height remains after the header, crash
                // block and pills inside the full-size column.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The key includes the index, so two entries with equal `ts` and `msg` still
                    // get distinct keys.
                    itemsIndexed(
                        filtered,
                        key = { idx, l -> "$idx-${l.ts}-${l.msg.hashCode()}" },
                    ) { _, line -> LogLineRow(line) }
                }
            }
        }
    }
}

/** Pill-Toggle für die Filter-Chips ("alle" / pro Level). */
@Composable
private fun FilterPill(label: String, value: String?, current: String?, onSelect: (String?) -> Unit) {
    // null equals null, so the "all" pill is highlighted exactly when no level filter is set.
    val active = current == value
    val bg = if (active) Color(0x1500E5A0) else CarbCamColors.surfaceDim
    val border = if (active) CarbCamColors.accentBright else CarbCamColors.border
    val textColor = if (active) CarbCamColors.accentBright else CarbCamColors.textMuted
    Box(
        modifier = Modifier
            .background(bg, RoundedCornerShape(8.dp))
            .border(1.dp, border, RoundedCornerShape(8.dp))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                onSelect(value)
            }
            .padding(horizontal = 10.dp, vertical = 4.dp),
    ) {
        Text(label, color = textColor, fontWeight = FontWeight.Bold, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
    }
}

/**
 * Eine Log-Zeile im Sheet. Layout: Uhrzeit + Level-Badge (+ Kategorie) in einer Zeile; Nachricht
 * als Überschrift darunter; optionale `data`-Zeile als Detailzeile mit monospace-Text.
 */
@Composable
internal fun LogLineRow(line: LogRepository.LogLine) {
    // Any level outside these three, including "info", falls back to the muted colour.
    val levelColor = when (line.level) {
        "error" -> CarbCamColors.accentRed
        "warn" -> CarbCamColors.accentAmber
        "perf" -> CarbCamColors.accentCyan
        else -> CarbCamColors.textMuted
    }

    // Aus Nachricht „kategorie: Überschrift" extrahieren
    val (category, title) = splitMsg(line.msg)

    // The layout is a header row with timestamp, level and optional category badges, then the
    // title, then optional `data`. The category and title used here come from `splitMsg`.
    Column(modifier = Modifier.fillMaxWidth()) {
        // Header-Zeile: Uhrzeit + Level + Kategorie (nur wenn `kategorie: ` im Prefix)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                formatTs(line.ts),
                color = CarbCamColors.textSecondary,
                fontSize = 10.sp,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier
                    .background(CarbCamColors.surfaceDim, RoundedCornerShape(5.dp))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
            )
            Spacer(Modifier.width(6.dp))
            // The badge keeps at most four characters: "error" becomes "ERRO", while "warn",
            // "perf" and "info" become "WARN", "PERF" and "INFO".
            Text(
                line.level.take(4).uppercase(),
                color = levelColor,
                fontSize = 9.sp,
                fontWeight = FontWeight.Black,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier
                    .background(levelColor.copy(alpha = 0.14f), RoundedCornerShape(5.dp))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
            )
            // The category badge appears only when `splitMsg` returned a non-empty category,
            // either from a "prefix: " or from a short single-word message.
            if (category.isNotEmpty()) {
                Spacer(Modifier.width(6.dp))
                Text(
                    category,
                    color = CarbCamColors.accentCyan,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Black,
                    fontFamily = FontFamily.Monospace,
                    modifier = Modifier
                        .background(CarbCamColors.accentCyan.copy(alpha = 0.12f), RoundedCornerShape(5.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                )
            }
        }

        // The title is empty for single-word messages that were taken as a category, and for a
        // message ending in ": ". In those cases the row shows only the header and any data.
        if (title.isNotEmpty()) {
            Text(
                title,
                color = CarbCamColors.textPrimary,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.Bold,
                lineHeight = 15.sp,
                modifier = Modifier.padding(start = 2.dp, top = 3.dp),
            )
        }

        // Detail-Zeile: nur wenn data vorhanden — dann auf einer *eigenen* Zeile
        // unter der Nachricht, immer noch monospace.
        line.data?.takeIf { it.isNotEmpty() }?.let { d ->
            Text(
                d,
                color = CarbCamColors.textMuted,
                fontSize = 10.sp,
                fontFamily = FontFamily.Monospace,
                lineHeight = 14.sp,
                modifier = Modifier.padding(start = 2.dp, top = 3.dp),
            )
        }
    }
}

/**
 * A new formatter is created on each call, so no instance is shared between callers. Only the time
 * of day appears, in 24-hour form, using the JVM's default time zone.
 */
private fun formatTs(ms: Long): String {
    val fmt = SimpleDateFormat("HH:mm:ss", Locale.GERMAN)
    return fmt.format(Date(ms))
}

/**
 * Trennt eine Nachricht „kategorie: titel" in (kategorie, titel).
 */
private fun splitMsg(msg: String): Pair<String, String> {
    // Only the first ": " counts, so "camera: a: b" splits into ("camera", "a: b").
    val idx = msg.indexOf(": ")
    // `idx > 0` requires a non-empty prefix. A message that starts with ": " goes to the else
    // branch, where, containing a space, it becomes a title with no category. In that branch,
    // "startup" becomes ("startup", ""), "app started ok" becomes ("", "app started ok"), and a
    // single word longer than 24 characters becomes the title.
    return if (idx > 0) {
        // `idx + 2` skips both the colon and the space; "net: " therefore yields ("net", "").
        msg.substring(0, idx) to msg.substring(idx + 2)
    } else {
        // Kategorie-Prefix fehlt → ganze Mesage als Titel behandeln
        if (!msg.contains(' ') && msg.length <= 24) {
            // einzelnes Wort => wahrscheinlich Kategorie ohne Title
            msg to ""
        } else {
            "" to msg
        }
    }
}
