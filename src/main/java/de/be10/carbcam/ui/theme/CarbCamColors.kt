/*
 * Turns the integer color constants from CCTokens into Compose colors and picks the dark or light
 * constant on every read, using the shared mutable flag isDark. Each property is a getter with no
 * backing field, so a value reflects isDark at the moment it is read and not when the object was
 * created. CarbCamTheme sets the flag before its content composes, so reads are meant to happen
 * inside that content. The brand colors ignore the flag. The chip helpers turn a kind string into
 * a matching background and text color.
 */
package de.be10.carbcam.ui.theme

import androidx.compose.ui.graphics.Color
import de.be10.carbcam.shared.theme.CCTokens

/**
 * CarbCam-Farb-Tokens — delegiert an die Konstanten in CCTokens;
 * `isDark` wählt zwischen dunkler und heller Variante.
 */
object CarbCamColors {
    /**
     * Global state shared by the whole app that starts as dark until CarbCamTheme assigns it. It
     * is a plain var and not Compose state, so changing it does not recompose anything on its own.
     */
    var isDark: Boolean = true

    /**
     * Color(Int) reads the integer as ARGB, so each token constant must carry its alpha byte.
     */
    private fun themedColor(dark: Int, light: Int): Color =
        if (isDark) Color(dark) else Color(light)

    /**
     * Every themed token follows this pattern: the getter calls themedColor with the dark constant
     * first and the light constant second.
     */
    val background get() = themedColor(CCTokens.Dark.Bg, CCTokens.Light.Bg)
    val surface get() = themedColor(CCTokens.Dark.Surface, CCTokens.Light.Surface)
    val surfaceDim get() = themedColor(CCTokens.Dark.SurfaceDim, CCTokens.Light.SurfaceDim)
    val border get() = themedColor(CCTokens.Dark.Border, CCTokens.Light.Border)
    val borderStrong get() = themedColor(CCTokens.Dark.BorderStrong, CCTokens.Light.BorderStrong)
    val textPrimary get() = themedColor(CCTokens.Dark.TextPrimary, CCTokens.Light.TextPrimary)
    val textSecondary get() = themedColor(CCTokens.Dark.TextSecondary, CCTokens.Light.TextSecondary)
    val textMuted get() = themedColor(CCTokens.Dark.TextMuted, CCTokens.Light.TextMuted)
    val textDim get() = themedColor(CCTokens.Dark.TextDim, CCTokens.Light.TextDim)
    val textVeryDim get() = themedColor(CCTokens.Dark.TextVeryDim, CCTokens.Light.TextVeryDim)
    /**
     * The three brand colors use the same single constant in both modes.
     */
    val brandBlue get() = Color(CCTokens.BrandBlue)
    val brandBlue2 get() = Color(CCTokens.BrandBlue2)
    val brandInk get() = Color(CCTokens.BrandInk)
    val accentBright get() = themedColor(CCTokens.Dark.AccentBright, CCTokens.Light.AccentBright)
    val accentGreen get() = themedColor(CCTokens.Dark.AccentGreen, CCTokens.Light.AccentGreen)
    val accentCyan get() = themedColor(CCTokens.Dark.AccentCyan, CCTokens.Light.AccentCyan)
    val accentBlue get() = themedColor(CCTokens.Dark.AccentBlue, CCTokens.Light.AccentBlue)
    val accentAmber get() = themedColor(CCTokens.Dark.AccentAmber, CCTokens.Light.AccentAmber)
    val accentOrange get() = themedColor(CCTokens.Dark.AccentOrange, CCTokens.Light.AccentOrange)
    val accentRed get() = themedColor(CCTokens.Dark.AccentRed, CCTokens.Light.AccentRed)
    val accentPurple get() = themedColor(CCTokens.Dark.AccentPurple, CCTokens.Light.AccentPurple)
    val accentPink get() = themedColor(CCTokens.Dark.AccentPink, CCTokens.Light.AccentPink)
    val destructiveBg get() = themedColor(CCTokens.Dark.DestructiveBg, CCTokens.Light.DestructiveBg)
    val destructiveText get() = themedColor(CCTokens.Dark.DestructiveText, CCTokens.Light.DestructiveText)

    /**
     * Matches kind exactly and case-sensitively, so "Protein" or any other unlisted string falls
     * back to surfaceDim, which is itself themed.
     */
    fun chipBg(kind: String) = when (kind) {
        "protein" -> themedColor(CCTokens.Dark.ChipProteinBg, CCTokens.Light.ChipProteinBg)
        "gi" -> themedColor(CCTokens.Dark.ChipGiBg, CCTokens.Light.ChipGiBg)
        "fat" -> themedColor(CCTokens.Dark.ChipFatBg, CCTokens.Light.ChipFatBg)
        "fpe" -> themedColor(CCTokens.Dark.ChipFpeBg, CCTokens.Light.ChipFpeBg)
        "conf" -> themedColor(CCTokens.Dark.ChipConfBg, CCTokens.Light.ChipConfBg)
        "kcal" -> themedColor(CCTokens.Dark.ChipKcalBg, CCTokens.Light.ChipKcalBg)
        else -> surfaceDim
    }

    /**
     * Uses the same keys as chipBg so that each chip gets a matching background and text color. A
     * new kind must be added to both methods, or its text falls back to textSecondary.
     */
    fun chipText(kind: String) = when (kind) {
        "protein" -> themedColor(CCTokens.Dark.ChipProteinText, CCTokens.Light.ChipProteinText)
        "gi" -> themedColor(CCTokens.Dark.ChipGiText, CCTokens.Light.ChipGiText)
        "fat" -> themedColor(CCTokens.Dark.ChipFatText, CCTokens.Light.ChipFatText)
        "fpe" -> themedColor(CCTokens.Dark.ChipFpeText, CCTokens.Light.ChipFpeText)
        "conf" -> themedColor(CCTokens.Dark.ChipConfText, CCTokens.Light.ChipConfText)
        "kcal" -> themedColor(CCTokens.Dark.ChipKcalText, CCTokens.Light.ChipKcalText)
        else -> textSecondary
    }

    // Charts
    val chartGrid get() = themedColor(CCTokens.Dark.ChartGrid, CCTokens.Light.ChartGrid)
    val chartBolus get() = themedColor(CCTokens.Dark.ChartBolus, CCTokens.Light.ChartBolus)
    val chartKH get() = themedColor(CCTokens.Dark.ChartKH, CCTokens.Light.ChartKH)
    /**
     * Builds a new list on every access by mapping the whole dark or light CCTokens palette,
     * keeping its order.
     */
    val comparePalette: List<Color>
        get() = (if (isDark) CCTokens.ComparePaletteDark else CCTokens.ComparePaletteLight)
            .map { Color(it) }
}
