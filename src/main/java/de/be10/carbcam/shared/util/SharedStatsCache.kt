package de.be10.carbcam.shared.util

import de.be10.carbcam.shared.api.CarbCamMeal
import de.be10.carbcam.shared.api.FoodItem
import java.security.MessageDigest
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.Json

/**
 * Berechnet das komplette Stats-Bündel (Kennzahlen, Charts, Balken) aus den gefilterten Mahlzeiten
 * und kodiert es als JSON für den Datei-Cache.
 *
 * Alle Tages- und Stunden-Zuordnungen nutzen die System-Zeitzone. Chart-Punkte und Balken sind
 * Summen je Periode; leere Perioden erscheinen mit 0, damit die x-Achse lückenlos bleibt.
 */
object SharedStatsCache {

    /** YEAR-Zoom: 12 Monats-Punkte bis einschließlich des aktuellen Monats. */
    private const val YEAR_MONTHS = 12

    /** QUARTER-Zoom: 13 Wochen-Punkte (Wochenstart Montag) bis einschließlich der aktuellen Woche. */
    private const val QUARTER_WEEKS = 13

    /** MONTH-Zoom: 30 Tages-Punkte bis einschließlich heute. */
    private const val MONTH_DAYS = 30

    /** WEEK-Zoom: 7 Tages-Punkte bis einschließlich heute. */
    private const val WEEK_DAYS = 7

    private const val HOURS_PER_DAY = 24

    /** Höchstzahl der Einträge in [StatsResult.topFoods]. */
    private const val TOP_FOODS_MAX = 10

    /** Energie je Gramm Kohlenhydrate. */
    private const val KCAL_PER_G_CARBS = 4

    /**
     * Unknown keys are ignored so an older app version can still read a newer file; missing chart
     * fields fall back to the defaults of [CachedStatsBundle].
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * Builds the whole bundle for [rKey] from [filteredMeals], as of now.
     *
     * @param filteredMeals meals already filtered to the selected range; the stats cover all of them.
     * @param chartDaysForCache number of day bars in [CachedStatsBundle.dailyBars], ending today.
     */
    fun computeFullBundle(
        filteredMeals: List<CarbCamMeal>,
        rKey: String,
        chartDaysForCache: Int,
    ): CachedStatsBundle {
        val tz = TimeZone.currentSystemDefault()
        val nowMs = Clock.System.now().toEpochMilliseconds()
        val today = Instant.fromEpochMilliseconds(nowMs).toLocalDateTime(tz).date
        // Chronological order makes topFoods pick the earliest spelling of a name deterministically.
        val rows = filteredMeals.sortedBy { it.createdAtMs }.map { toRow(it, tz) }
        val barDays = chartDaysForCache.coerceAtLeast(0)
        val hourPoints = hourChart(rows)

        return CachedStatsBundle(
            rangeKey = rKey,
            asOfMs = nowMs,
            mealsHash = mealsHash(filteredMeals),
            mealsCount = filteredMeals.size,
            stats = computeStats(rows, today),
            chartDataYear = yearChart(rows, today),
            chartDataMonth = dayChart(rows, today, MONTH_DAYS),
            chartDataWeek = dayChart(rows, today, WEEK_DAYS),
            dailyBars = dayChart(rows, today, barDays).map { DayBarData(it.label, it.kh.roundToInt()) },
            dailyBarsDays = barDays,
            chartDataHour = hourPoints,
            hourlyBars = hourPoints.map { DayBarData(it.label, it.kh.roundToInt()) },
            chartDataQuarter = quarterChart(rows, today),
        )
    }

    fun encode(bundle: CachedStatsBundle): String = json.encodeToString(CachedStatsBundle.serializer(), bundle)

    /**
     * Blank or malformed text gives null instead of throwing, so a broken cache file just means
     * recomputing.
     */
    fun decode(text: String): CachedStatsBundle? {
        if (text.isBlank()) return null
        return runCatching { json.decodeFromString(CachedStatsBundle.serializer(), text) }.getOrNull()
    }

    // ── Mahlzeiten aufbereiten ──────────────────────────────────────────────────────

    /** Eine Mahlzeit mit lokalem Datum, Stunde und effektiven Nährwerten; null = keine Angabe. */
    private class MealRow(
        val meal: CarbCamMeal,
        val date: LocalDate,
        val hour: Int,
        val carbs: Int,
        val kcal: Int?,
        val fpe: Int?,
        val fat: Int?,
        val protein: Int?,
    )

    private fun toRow(m: CarbCamMeal, tz: TimeZone): MealRow {
        val local = Instant.fromEpochMilliseconds(m.createdAtMs).toLocalDateTime(tz)
        return MealRow(
            meal = m,
            date = local.date,
            hour = local.hour,
            carbs = SharedStatsComputer.effCarbs(m),
            kcal = m.kcal,
            fpe = effFpe(m),
            fat = effFat(m),
            protein = effProtein(m),
        )
    }

    /** Like carbs, the sent FPE value wins and the AI value is only the fallback. */
    private fun effFpe(m: CarbCamMeal): Int? = m.fpeCarbsG ?: m.fpeCarbsGAi

    /** The meal total wins; without it the foods' values are summed. */
    private fun effFat(m: CarbCamMeal): Int? = m.totalFatG ?: foodsSum(m) { it.fatG }

    private fun effProtein(m: CarbCamMeal): Int? = m.totalProteinG ?: foodsSum(m) { it.proteinG }

    /** Sum over the foods that carry the value; null when none does. */
    private fun foodsSum(m: CarbCamMeal, value: (FoodItem) -> Int?): Int? {
        val values = m.foods.mapNotNull(value)
        return if (values.isEmpty()) null else values.sum()
    }

    // ── Kennzahlen ─────────────────────────────────────────────────────────────────

    /**
     * Rounded average; a zero count gives 0. Example: 250 over 3 is 83.33, rounded to 83.
     */
    private fun avg(sum: Int, count: Int): Int = if (count > 0) (sum.toDouble() / count).roundToInt() else 0

    /** Number of distinct local dates among the rows. */
    private fun dayCount(rows: List<MealRow>): Int = rows.mapTo(HashSet()) { it.date }.size

    private fun computeStats(rows: List<MealRow>, today: LocalDate): StatsResult {
        val totalCarbs = rows.sumOf { it.carbs }
        val totalFpe = rows.sumOf { it.fpe ?: 0 }
        val fatRows = rows.filter { it.fat != null }
        val proteinRows = rows.filter { it.protein != null }
        val totalFat = fatRows.sumOf { it.fat ?: 0 }
        val totalProtein = proteinRows.sumOf { it.protein ?: 0 }
        val kcalRows = rows.filter { it.kcal != null }
        val totalKcal = kcalRows.sumOf { it.kcal ?: 0 }
        // Days count only dates with at least one meal, as in the weekday pattern. Averages of
        // optional values divide by the days or meals that carry them, so gaps do not pull them down.
        val totalDays = dayCount(rows)
        val userRows = rows.filter { it.meal.userCarbs != null }
        val diffSum = userRows.sumOf { abs((it.meal.userCarbs ?: 0) - it.meal.aiCarbs) }

        val last7 = window(rows, today, 7)
        val last30 = window(rows, today, 30)

        return StatsResult(
            totalMeals = rows.size,
            totalDays = totalDays,
            totalCarbs = totalCarbs,
            totalFpe = totalFpe,
            totalFat = totalFat,
            totalProtein = totalProtein,
            avgCarbsPerDay = avg(totalCarbs, totalDays),
            avgCarbsPerMeal = avg(totalCarbs, rows.size),
            avgKcalPerDay = avg(totalKcal, dayCount(kcalRows)),
            avgKcalPerMeal = avg(totalKcal, kcalRows.size),
            totalKcal = totalKcal,
            // Only meals with a kcal value count here, so this stays comparable to totalKcal.
            totalCarbsKcal = kcalRows.sumOf { it.carbs } * KCAL_PER_G_CARBS,
            mealsWithKcal = kcalRows.size,
            avgFatPerDay = avg(totalFat, dayCount(fatRows)),
            avgProteinPerDay = avg(totalProtein, dayCount(proteinRows)),
            mealsWithUser = userRows.size,
            avgDiffAbs = avg(diffSum, userRows.size),
            last7Meals = last7.meals,
            last7AvgPerDay = last7.avgCarbsPerDay,
            last7AvgKcalPerDay = last7.avgKcalPerDay,
            last30Meals = last30.meals,
            last30AvgPerDay = last30.avgCarbsPerDay,
            last30AvgKcalPerDay = last30.avgKcalPerDay,
            categoryBreakdown = categoryBreakdown(rows),
            topFoods = topFoods(rows),
        )
    }

    private class WindowStats(val meals: Int, val avgCarbsPerDay: Int, val avgKcalPerDay: Int)

    /**
     * The last [days] calendar days including today. Averages divide by days with meals (kcal: days
     * with kcal), not by [days].
     */
    private fun window(rows: List<MealRow>, today: LocalDate, days: Int): WindowStats {
        val from = today.minus(days - 1, DateTimeUnit.DAY)
        val inWindow = rows.filter { it.date >= from && it.date <= today }
        val kcalRows = inWindow.filter { it.kcal != null }
        return WindowStats(
            meals = inWindow.size,
            avgCarbsPerDay = avg(inWindow.sumOf { it.carbs }, dayCount(inWindow)),
            avgKcalPerDay = avg(kcalRows.sumOf { it.kcal ?: 0 }, dayCount(kcalRows)),
        )
    }

    /**
     * Tageszeit-Kategorien in Tagesreihenfolge; nur Kategorien mit Mahlzeiten. Averages are per
     * meal; optional values average over the meals that carry them.
     */
    private fun categoryBreakdown(rows: List<MealRow>): List<CategoryStat> {
        val order = SharedMealType.entries.filter { it != SharedMealType.SNACK }.map { it.key }
        return rows.groupBy { SharedMealCategory.categoryKeyFor(it.meal.createdAtMs) }
            // An unknown key sorts after the five known ones.
            .entries.sortedBy { (key, _) -> order.indexOf(key).let { if (it < 0) order.size else it } }
            .map { (_, catRows) ->
                CategoryStat(
                    name = SharedMealCategory.categoryFor(catRows.first().meal.createdAtMs),
                    count = catRows.size,
                    avgCarbs = avg(catRows.sumOf { it.carbs }, catRows.size),
                    avgKcal = avgOf(catRows) { it.kcal },
                    avgFpe = avgOf(catRows) { it.fpe },
                    avgFat = avgOf(catRows) { it.fat },
                    avgProtein = avgOf(catRows) { it.protein },
                )
            }
    }

    private fun avgOf(rows: List<MealRow>, value: (MealRow) -> Int?): Int {
        val values = rows.mapNotNull(value)
        return avg(values.sum(), values.size)
    }

    /**
     * Most frequent food names, counted per food item. Names are trimmed and compared ignoring
     * case; the earliest spelling is shown. Ties sort by name.
     */
    private fun topFoods(rows: List<MealRow>): List<FoodStat> {
        val counts = LinkedHashMap<String, FoodStat>()
        for (r in rows) {
            for (f in r.meal.foods) {
                val name = f.name.trim()
                if (name.isEmpty()) continue
                val key = name.lowercase()
                val prev = counts[key]
                counts[key] = FoodStat(prev?.name ?: name, (prev?.count ?: 0) + 1)
            }
        }
        return counts.values
            .sortedWith(compareByDescending<FoodStat> { it.count }.thenBy { it.name.lowercase() })
            .take(TOP_FOODS_MAX)
    }

    // ── Charts ─────────────────────────────────────────────────────────────────────

    /** Laufende Summen einer Periode. */
    private class Sums {
        var kh = 0
        var kcal = 0
        var fpe = 0
        var fat = 0
        var protein = 0

        fun add(r: MealRow) {
            kh += r.carbs
            kcal += r.kcal ?: 0
            fpe += r.fpe ?: 0
            fat += r.fat ?: 0
            protein += r.protein ?: 0
        }

        fun toPoint(label: String) = ChartDataPoint(
            label = label,
            kh = kh.toFloat(),
            kcal = kcal.toFloat(),
            fpe = fpe.toFloat(),
            fat = fat.toFloat(),
            protein = protein.toFloat(),
        )
    }

    /**
     * One point per key, in the order of [keys]; rows whose key is not in [keys] are left out.
     */
    private fun <K> chart(rows: List<MealRow>, keys: List<K>, keyOf: (MealRow) -> K, label: (K) -> String): List<ChartDataPoint> {
        val sums = LinkedHashMap<K, Sums>()
        keys.forEach { sums[it] = Sums() }
        rows.forEach { r -> sums[keyOf(r)]?.add(r) }
        return sums.map { (k, s) -> s.toPoint(label(k)) }
    }

    /** The last [days] days up to today, oldest first, labeled "dd.MM.". */
    private fun dayChart(rows: List<MealRow>, today: LocalDate, days: Int): List<ChartDataPoint> {
        val keys = (days - 1 downTo 0).map { today.minus(it, DateTimeUnit.DAY) }
        return chart(rows, keys, { it.date }, ::dayLabel)
    }

    /** Weeks start on Monday; each point is labeled with its Monday. */
    private fun quarterChart(rows: List<MealRow>, today: LocalDate): List<ChartDataPoint> {
        val thisWeek = weekStart(today)
        val keys = (QUARTER_WEEKS - 1 downTo 0).map { thisWeek.minus(it * 7, DateTimeUnit.DAY) }
        return chart(rows, keys, { weekStart(it.date) }, ::dayLabel)
    }

    /** Calendar months, labeled "MM/yy". */
    private fun yearChart(rows: List<MealRow>, today: LocalDate): List<ChartDataPoint> {
        val thisMonth = monthStart(today)
        val keys = (YEAR_MONTHS - 1 downTo 0).map { thisMonth.minus(it, DateTimeUnit.MONTH) }
        return chart(rows, keys, { monthStart(it.date) }) { d ->
            "${pad2(d.monthNumber)}/${pad2(d.year % 100)}"
        }
    }

    /** Hour of day 0–23 over all meals, whatever their date; labeled "00".."23". */
    private fun hourChart(rows: List<MealRow>): List<ChartDataPoint> =
        chart(rows, (0 until HOURS_PER_DAY).toList(), { it.hour }, ::pad2)

    private fun weekStart(d: LocalDate): LocalDate = d.minus(d.dayOfWeek.isoDayNumber - 1, DateTimeUnit.DAY)

    private fun monthStart(d: LocalDate): LocalDate = LocalDate(d.year, d.monthNumber, 1)

    private fun dayLabel(d: LocalDate): String = "${pad2(d.dayOfMonth)}.${pad2(d.monthNumber)}."

    // Built by hand rather than with String.format, so the digits never depend on the locale.
    private fun pad2(n: Int): String = n.toString().padStart(2, '0')

    // ── Hash ───────────────────────────────────────────────────────────────────────

    /**
     * SHA-256 over every meal field that feeds the bundle (id, time, carbs, kcal, FPE, fat,
     * protein, food names). Meals are sorted first, so the order of the input list does not
     * matter.
     */
    private fun mealsHash(meals: List<CarbCamMeal>): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // ASCII unit and record separators keep neighbouring fields and meals from running together.
        val fieldSep = '\u001F'
        meals.sortedWith(compareBy<CarbCamMeal> { it.createdAtMs }.thenBy { it.nsId }).forEach { m ->
            val line = listOf(
                m.nsId,
                m.createdAtMs,
                m.aiCarbs,
                m.userCarbs,
                m.kcal,
                effFpe(m),
                effFat(m),
                effProtein(m),
                m.foods.joinToString(",") { it.name },
            ).joinToString(fieldSep.toString()) + '\u001E'
            digest.update(line.toByteArray(Charsets.UTF_8))
        }
        val hex = "0123456789abcdef"
        return buildString {
            digest.digest().forEach { b ->
                val v = b.toInt() and 0xFF
                append(hex[v shr 4]).append(hex[v and 0x0F])
            }
        }
    }
}
