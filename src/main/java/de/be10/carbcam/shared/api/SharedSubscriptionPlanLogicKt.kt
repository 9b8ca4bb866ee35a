@file:JvmName("SharedSubscriptionPlanLogicKt")

package de.be10.carbcam.shared.api

/**
 * Ein Plan "unlimited" mit Limit 0 ist widerspruechlich und wird als "free"
 * gelesen; jeder andere Plan bleibt unveraendert.
 */
fun normalizeServerPlan(plan: String?, limit: Int): String? =
    if (plan == "unlimited" && limit == 0) "free" else plan
