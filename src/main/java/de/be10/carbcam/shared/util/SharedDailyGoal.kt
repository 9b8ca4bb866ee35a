package de.be10.carbcam.shared.util

/**
 * Tagesziel-Berechnungen als pure Logik.
 */
object SharedDailyGoal {

  /**
   * Prüft, ob das Tagesziel [dailyKhGoal] nach Hinzufügen einer
   * Mahlzeit mit [newMealCarbsG] Gramm KH überschritten würde.
   *
   * @param todayCarbsG KH bereits erfasster Mahlzeiten heute
   * @param newMealCarbsG KH der neuen Mahlzeit
   * @param dailyKhGoal konfiguriertes Tagesziel (0 = deaktiviert)
   * @return Warnungstext, oder `null` wenn kein Ziel gesetzt oder nicht überschritten
   */
  fun checkDailyGoal(todayCarbsG: Int, newMealCarbsG: Int, dailyKhGoal: Int): String? {
    // A goal of 0 or below disables the check. Reaching the goal exactly is no warning; only
    // exceeding it is.
    if (dailyKhGoal <= 0) return null
    val totalAfter = todayCarbsG + newMealCarbsG
    return if (totalAfter > dailyKhGoal) SharedI18n.dailyGoalCarbsWarning(totalAfter, dailyKhGoal) else null
  }

  /** Wie [checkDailyGoal], aber für das Kalorien-Tagesziel. */
  fun checkDailyKcalGoal(todayKcal: Int, newMealKcal: Int, dailyKcalGoal: Int): String? {
    if (dailyKcalGoal <= 0) return null
    val totalAfter = todayKcal + newMealKcal
    return if (totalAfter > dailyKcalGoal) SharedI18n.dailyGoalKcalWarning(totalAfter, dailyKcalGoal) else null
  }

  /**
   * Setzt die Warnung in Spalten aus
   * „[aktuell] von [ziel] [g KH|kcal]" zusammen, damit
   * KH und Kalorien-Überschreitung konsistent formatiert sind. Nur
   * überschrittene Kategorien erscheinen; die Zahlen rechtsbündig gegeneinander
   * ausgerichtet (Polster), die Einheit direkt hinter der Zahl.
   */
  fun composeTabularWarning(
    todayCarbsG: Int, newMealCarbsG: Int, dailyKhGoal: Int,
    todayKcal: Int, newMealKcal: Int, dailyKcalGoal: Int,
  ): String? {
    data class Row(val total: Int, val goal: Int, val unit: String)
    val rows = mutableListOf<Row>()
    // The KH row always precedes the kcal row.
    if (dailyKhGoal > 0) {
      val t = todayCarbsG + newMealCarbsG
      if (t > dailyKhGoal) rows += Row(t, dailyKhGoal, "g KH")
    }
    if (dailyKcalGoal > 0) {
      val t = todayKcal + newMealKcal
      if (t > dailyKcalGoal) rows += Row(t, dailyKcalGoal, "kcal")
    }
    // When no category is exceeded the result is null, never a bare header.
    if (rows.isEmpty()) return null
    // Widths cover only the rows shown, so a single row gets no padding. With 180/150 g KH and
    // 2150/2000 kcal, tw = gw = 4, so the KH numbers become " 180" and " 150".
    val tw = rows.maxOf { it.total.toString().length }
    val gw = rows.maxOf { it.goal.toString().length }
    val von = SharedI18n.dailyGoalOfConnector
    val header = SharedI18n.dailyGoalExceedHeader
    return header + "\n" +
      rows.joinToString("\n") { r ->
        "${r.total.toString().padStart(tw)} $von ${r.goal.toString().padStart(gw)} ${r.unit}"
      }
  }
}
