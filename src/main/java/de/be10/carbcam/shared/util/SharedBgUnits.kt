package de.be10.carbcam.shared.util

/**
 * Platform-neutral blood-glucose display units (mg/dL ↔ mmol/L).
 *
 * Holds the conversion factor and the number formatting in one place. Inputs are
 * always in mg/dL; conversion and formatting happen here, at display time.
 *
 * Factor: 18.0 exactly (1 mmol/L = 18 mg/dL).
 */
object SharedBgUnits {

    const val MMOL = "mmol"
    private const val FACTOR = 18.0

    /**
     * Exact match only; every other string, including other casing, is treated as mg/dL.
     */
    fun isMmol(units: String): Boolean = units == MMOL

    /** Format an absolute glucose level (mg/dL input). mmol -> 1 decimal; mg/dL -> integer. */
    fun format(mgDl: Double, units: String): String {
        // Math.rint rounds half to even: 100.5 mg/dL shows as "100", 101.5 as "102".
        return if (isMmol(units)) fmt1(mgDl / FACTOR) else Math.rint(mgDl).toInt().toString()
    }

    /** Format a signed glucose difference (mg/dL input). Non-negative values get a '+'. */
    fun formatSigned(mgDl: Double, units: String): String {
        val body = format(mgDl, units)
        // Zero counts as non-negative, so a zero difference shows as "+0". A negative input whose
        // rounded body is "0" gets no sign.
        return if (mgDl >= 0.0) "+$body" else body
    }

    /** Unit suffix, e.g. for threshold labels. */
    fun suffix(units: String): String = if (isMmol(units)) "mmol/L" else "mg/dL"

    /** A glucose threshold rendered with its unit, e.g. 180 mg/dL -> "10.0 mmol/L". */
    fun threshold(mgDl: Double, units: String): String = "${format(mgDl, units)} ${suffix(units)}"

    /**
     * A glucose range rendered with its unit and ONE shared suffix, e.g. 80-140 mg/dL -> "4.4-7.8 mmol/L".
     */
    fun range(loMgDl: Double, hiMgDl: Double, units: String): String =
        "${format(loMgDl, units)}-${format(hiMgDl, units)} ${suffix(units)}"

    /** Integer-exact 1-decimal formatting; the sign is handled separately from the magnitude. */
    private fun fmt1(v: Double): String {
        // Rounding the magnitude keeps the decimal digit non-negative and rounding symmetric:
        // -0.25 gives "-0.2", like 0.25 gives "0.2". Example: 180 mg/dL / 18 = 10.0, scaled 100,
        // giving "10.0".
        val neg = v < 0
        val a = if (neg) -v else v
        val scaled = Math.rint(a * 10.0).toLong()
        val whole = scaled / 10
        val dec = scaled % 10
        return "${if (neg) "-" else ""}$whole.$dec"
    }
}
