package de.be10.carbcam.shared.util

/**
 * Reine Push-Trigger-Logik für die Engagement-Reminder, damit die
 * Schwellen-Logik an genau einer Stelle lebt.
 */
object SharedEngagementReminder {
  const val DAY_MS = 86_400_000L
  /** 7 Tage in Millisekunden — Schwelle für die Inaktivitäts-Benachrichtigung. */
  const val INACTIVE_MS: Long = 7L * DAY_MS
  /** Mindestzeit seit dem letzten App-Öffnen, bevor eine Scan-Rest-Push rausgehen darf. */
  const val APP_OPEN_GAP_MS: Long = DAY_MS
  /** Maximale Resttage bis Periodenende, in denen gewarnt wird. */
  const val MAX_DAYS_LEFT: Int = 10
  /** Mindestens N unverbrauchte Scans pro Verbleib-Tag. */
  const val MIN_UNUSED_PER_DAY: Int = 2
  /** Mindestabstand zur letzten Inaktivitäts-Push. */
  const val GUARD_MS: Long = 4L * DAY_MS

  /**
   * Soll eine „mal wieder nutzen"-Push rausgehen?
   *
   * Trigger:
   * - Gate 1: ≥ 7 Tage seit letzter Mahlzeit.
   * - Gate 2: noch nicht für diese inactive-Phase benachrichtigt.
   */
  fun shouldNotifyInactive(
    nowMs: Long,
    lastMealMs: Long,
    lastInactivityNotifMs: Long,
  ): Boolean {
    // A value of 0 or below means no meal is known, so there is no inactivity push before a first
    // meal.
    if (lastMealMs <= 0) return false
    // Exactly 7 days since the last meal already passes.
    if (nowMs - lastMealMs < INACTIVE_MS) return false
    // Schon für diese inactive-Phase benachrichtigt (wurde nach lastMeal gesetzt).
    return lastInactivityNotifMs < lastMealMs
  }

  /**
   * Soll eine Scan-Rest-Push rausgehen?
   *
   * - Nur bei Abo mit verbleibenden Scans innerhalb der laufenden Periode.
   * - **App-Open-Gate** — letztes App-Öffnen bekannt und mindestens
   *   [APP_OPEN_GAP_MS] her.
   * - **Daten-Fenster** — Push nur in den letzten [MAX_DAYS_LEFT] Tagen vor
   *   Periodenende.
   * - Mindestens [MIN_UNUSED_PER_DAY] unverbrauchte Scans pro verbleibendem Tag.
   * - **Guard** — nur eine Push pro Periode und frühestens [GUARD_MS] nach der
   *   letzten Inaktivitäts-Push.
   */
  fun shouldNotifyScansLeft(
    nowMs: Long,
    periodEndMs: Long,
    remaining: Int,
    isSubscription: Boolean,
    lastInactivityNotifMs: Long,
    /** period_end_ms der zuletzt für scans-left benachrichtigten Periode. */
    notifiedForPeriodEndMs: Long,
    /** Zeitpunkt des letzten App-Öffnens oder 0. */
    lastAppOpenMs: Long,
  ): Boolean {
    if (!isSubscription) return false
    if (remaining <= 0) return false
    if (periodEndMs <= 0) return false
    // nowMs equal to periodEndMs still continues; only a time after the end stops here.
    if (nowMs > periodEndMs) return false
    // App-Open-Gate: letztes Öffnen muss bekannt und mindestens einen Tag her sein.
    if (lastAppOpenMs <= 0) return false
    if (nowMs - lastAppOpenMs < APP_OPEN_GAP_MS) return false
    // Integer division floors to whole days, and coerceAtLeast(1) counts a partial last day as 1.
    // 36 hours left gives 1, and 10.9 days gives 10, which passes MAX_DAYS_LEFT. 5 days left then
    // needs remaining >= 10.
    val daysLeft = ((periodEndMs - nowMs) / DAY_MS).toInt().coerceAtLeast(1)
    if (daysLeft > MAX_DAYS_LEFT) return false
    if (remaining < daysLeft * MIN_UNUSED_PER_DAY) return false
    // Guard: nur eine scans-left-Push pro Periode, plus zeitlicher Mindestabstand.
    if (notifiedForPeriodEndMs == periodEndMs) return false
    // A lastInactivityNotifMs of 0 (never sent) passes for any epoch-millisecond nowMs. Exactly
    // GUARD_MS apart also passes.
    return nowMs - lastInactivityNotifMs >= GUARD_MS
  }
}
