package de.be10.carbcam.shared.util

import de.be10.carbcam.shared.api.CarbCamMeal

/**
 * Kleine Rechen-Helfer für die Stats-Auswertung, geteilt von Stats-Cache und Mustern.
 */
object SharedStatsComputer {

    /**
     * Effektive Kohlenhydrate einer Mahlzeit: der Nutzer-Wert, falls vorhanden, sonst der KI-Wert.
     *
     * A user value of 0 is a real correction and wins over the AI value; only null falls back.
     */
    fun effCarbs(m: CarbCamMeal): Int = m.userCarbs ?: m.aiCarbs
}
