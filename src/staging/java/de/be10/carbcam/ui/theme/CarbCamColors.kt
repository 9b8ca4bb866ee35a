package de.be10.carbcam.ui.theme

import androidx.compose.ui.graphics.Color
import de.be10.carbcam.shared.theme.CCTokens

/**
 * CarbCam-Farb-Tokens — delegiert an die Konstanten in CCTokens;
 * `isDark` wählt zwischen dunkler und heller Variante.
 */
object CarbCamColors {
    /**
     * Plain var, not Compose state: changing it recomposes nothing by itself. Each getter reads it
     * at access time, and CarbCamTheme sets it before composing its content.
     */
    var isDark: Boolean = true

    /**
     * Builds a new Color on every call, so a color read before isDark changes keeps the old mode.
     */
    private fun themedColor(dark: Int, light: Int): Color =
        if (isDark) Color(dark) else Color(light)

    val background get() = themedColor(CCTokens.Dark.bg, CCTokens.Light.bg)
    val surface get() = themedColor(CCTokens.Dark.surface, CCTokens.Light.surface)
    val surfaceDim get() = themedColor(CCTokens.Dark.surfaceDim, CCTokens.Light.surfaceDim)
    val border get() = themedColor(CCTokens.Dark.border, CCTokens.Light.border)
    val borderStrong get() = themedColor(CCTokens.Dark.borderStrong, CCTokens.Light.borderStrong)
    val textPrimary get() = themedColor(CCTokens.Dark.textPrimary, CCTokens.Light.textPrimary)
    val textSecondary get() = themedColor(CCTokens.Dark.textSecondary, CCTokens.Light.textSecondary)
    val textMuted get() = themedColor(CCTokens.Dark.textMuted, CCTokens.Light.textMuted)
    val textDim get() = themedColor(CCTokens.Dark.textDim, CCTokens.Light.textDim)
    val textVeryDim get() = themedColor(CCTokens.Dark.textVeryDim, CCTokens.Light.textVeryDim)
    /**
     * Brand colors are the same in dark and light mode.
     */
    val brandBlue get() = Color(CCTokens.brandBlue)
    val brandBlue2 get() = Color(CCTokens.brandBlue2)
    val brandInk get() = Color(CCTokens.brandInk)
    val accentBright get() = themedColor(CCTokens.Dark.accentBright, CCTokens.Light.accentBright)
    val accentGreen get() = themedColor(CCTokens.Dark.accentGreen, CCTokens.Light.accentGreen)
    val accentCyan get() = themedColor(CCTokens.Dark.accentCyan, CCTokens.Light.accentCyan)
    val accentBlue get() = themedColor(CCTokens.Dark.accentBlue, CCTokens.Light.accentBlue)
    val accentAmber get() = themedColor(CCTokens.Dark.accentAmber, CCTokens.Light.accentAmber)
    val accentOrange get() = themedColor(CCTokens.Dark.accentOrange, CCTokens.Light.accentOrange)
    val accentRed get() = themedColor(CCTokens.Dark.accentRed, CCTokens.Light.accentRed)
    val accentPurple get() = themedColor(CCTokens.Dark.accentPurple, CCTokens.Light.accentPurple)
    val accentPink get() = themedColor(CCTokens.Dark.accentPink, CCTokens.Light.accentPink)
    val destructiveBg get() = themedColor(CCTokens.Dark.destructiveBg, CCTokens.Light.destructiveBg)
    val destructiveText get() = themedColor(CCTokens.Dark.destructiveText, CCTokens.Light.destructiveText)

    /**
     * Matches kind exactly and case-sensitively. Any other kind falls back to surfaceDim.
     */
    fun chipBg(kind: String) = when (kind) {
        "protein" -> themedColor(CCTokens.Dark.chipProteinBg, CCTokens.Light.chipProteinBg)
        "gi" -> themedColor(CCTokens.Dark.chipGiBg, CCTokens.Light.chipGiBg)
        "fat" -> themedColor(CCTokens.Dark.chipFatBg, CCTokens.Light.chipFatBg)
        "fpe" -> themedColor(CCTokens.Dark.chipFpeBg, CCTokens.Light.chipFpeBg)
        "conf" -> themedColor(CCTokens.Dark.chipConfBg, CCTokens.Light.chipConfBg)
        "kcal" -> themedColor(CCTokens.Dark.chipKcalBg, CCTokens.Light.chipKcalBg)
        else -> surfaceDim
    }

    /**
     * Uses the same kinds as chipBg. An unknown kind gets textSecondary, paired with the
     * surfaceDim background from chipBg.
     */
    fun chipText(kind: String) = when (kind) {
        "protein" -> themedColor(CCTokens.Dark.chipProteinText, CCTokens.Light.chipProteinText)
        "gi" -> themedColor(CCTokens.Dark.chipGiText, CCTokens.Light.chipGiText)
        "fat" -> themedColor(CCTokens.Dark.chipFatText, CCTokens.Light.chipFatText)
        "fpe" -> themedColor(CCTokens.Dark.chipFpeText, CCTokens.Light.chipFpeText)
        "conf" -> themedColor(CCTokens.Dark.chipConfText, CCTokens.Light.chipConfText)
        "kcal" -> themedColor(CCTokens.Dark.chipKcalText, CCTokens.Light.chipKcalText)
        else -> textSecondary
    }

    // Charts
    val chartGrid get() = themedColor(CCTokens.Dark.chartGrid, CCTokens.Light.chartGrid)
    val chartBolus get() = themedColor(CCTokens.Dark.chartBolus, CCTokens.Light.chartBolus)
    val chartKH get() = themedColor(CCTokens.Dark.chartKH, CCTokens.Light.chartKH)
    /**
     * Maps the whole token list on every read. Index i picks the i-th token of the active mode's
     * list.
     */
    val comparePalette: List<Color>
        get() = (if (isDark) CCTokens.comparePaletteDark else CCTokens.comparePaletteLight)
            .map { Color(it) }
}
