/*
 * Holds colour and size constants shared by both themes. Each colour is an ARGB value packed into
 * an Int: a literal such as 0xFF0E84B0 is too large for Int, so Kotlin reads it as a Long, and
 * toInt() keeps the same 32 bits, which makes opaque colours negative Ints. Brand colours, the two
 * ten-entry comparison palettes and the shape and spacing numbers sit at the top level and do not
 * change with the theme. Light and Dark declare the same member names, so a caller can pick one
 * object by theme and read the same field from it. Radii and paddings are plain Ints with no unit
 * attached here.
 */
package de.be10.carbcam.shared.theme

/**
 * Shared design tokens for Compose. ARGB ints — convert with `Color(...)` in the
 * platform module.
 */
object CCTokens {

    // ── Brand accent across themes ────────────────────────────────────────────
    val BrandBlue: Int = 0xFF0E84B0.toInt()
    /**
     * BrandBlue2 and BrandInk are top-level, so they stay the same in light and dark themes.
     */
    val BrandBlue2: Int = 0xFF2F89BA.toInt()
    val BrandInk: Int = 0xFF2B2A29.toInt()

    // ── Chart palette — light ─────────────────────────────────────────────────
    /** 10-colour qualitative palette for comparison series. */
    val ComparePaletteLight: List<Int> = listOf(
        0xFFD32F2F.toInt(),
        0xFF1565C0.toInt(),
        0xFFF9A825.toInt(),
        0xFF2E7D32.toInt(),
        0xFF8E24AA.toInt(),
        0xFFE65100.toInt(),
        0xFF00838F.toInt(),
        0xFF6A1B9A.toInt(),
        0xFF558B2F.toInt(),
        0xFFC62828.toInt(),
    )

    // ── Chart palette — dark ──────────────────────────────────────────────────
    val ComparePaletteDark: List<Int> = listOf(
        0xFFFF5252.toInt(),
        0xFF448AFF.toInt(),
        0xFFFFD740.toInt(),
        0xFF69F0AE.toInt(),
        0xFFE040FB.toInt(),
        0xFFFF6E40.toInt(),
        0xFF18FFFF.toInt(),
        0xFFB388FF.toInt(),
        0xFF76FF03.toInt(),
        0xFFFF80AB.toInt(),
    )

    // ── Shapes ────────────────────────────────────────────────────────────────
    const val RadiusCard = 14
    /**
     * Buttons use the same radius of 14 as cards, so changing only one of the two values makes
     * them look different.
     */
    const val RadiusButton = 14
    const val RadiusChip = 8           // chip + segmented item
    /**
     * A radius of at least half a shape's height rounds its ends fully, so 100 gives fully round
     * ends on any component up to 200 units tall.
     */
    const val RadiusPill = 100
    const val RadiusDialog = 20

    // ── Spacing ───────────────────────────────────────────────────────────────
    const val CardPad = 16             // card padding
    const val ButtonPadV = 16          // button vertical padding

    /** Light token set. */
    object Light {
        val Bg: Int = 0xFFF2F2F7.toInt()
        val Surface: Int = 0xFFFFFFFF.toInt()
        val SurfaceDim: Int = 0xFFF5F5F8.toInt()
        /**
         * Border has the same value as ChartGrid, so chart grid lines match card borders unless
         * one of the two is changed.
         */
        val Border: Int = 0xFFE2E5EB.toInt()
        val BorderStrong: Int = 0xFFC8CDD6.toInt()
        val TextPrimary: Int = 0xFF131A24.toInt()
        val TextSecondary: Int = 0xFF2E3742.toInt()
        val TextMuted: Int = 0xFF4A5260.toInt()
        val TextDim: Int = 0xFF6B7585.toInt()
        val TextVeryDim: Int = 0xFFB8BFCA.toInt()

        val AccentBright: Int = 0xFF0E84B0.toInt() // same as BrandBlue
        val AccentGreen: Int = 0xFF22A862.toInt()
        val AccentCyan: Int = 0xFF0891B2.toInt()
        val AccentBlue: Int = 0xFF3B82F6.toInt()
        val AccentAmber: Int = 0xFFD97706.toInt()
        val AccentOrange: Int = 0xFFEA580C.toInt()
        val AccentRed: Int = 0xFFDC2626.toInt()
        val AccentPurple: Int = 0xFF7C3AED.toInt()
        val AccentPink: Int = 0xFFDB2777.toInt()

        val DestructiveBg: Int = 0xFFFBECEC.toInt()
        val DestructiveText: Int = 0xFFB45454.toInt()

        // Chip colours — light
        val ChipGiBg: Int = 0xFFFFEDD5.toInt()
        val ChipGiText: Int = 0xFFC2410C.toInt()
        val ChipKcalBg: Int = 0xFFDBEAFE.toInt()
        val ChipKcalText: Int = 0xFF1D4ED8.toInt()
        val ChipFatBg: Int = 0xFFE9D5FF.toInt()
        val ChipFatText: Int = 0xFF6D28D9.toInt()
        val ChipProteinBg: Int = 0xFFFECACA.toInt()
        val ChipProteinText: Int = 0xFFB91C1C.toInt()
        /**
         * ChipFpe repeats the ChipGi background and text values exactly, so the two chip types
         * look identical in the light theme.
         */
        val ChipFpeBg: Int = 0xFFFFEDD5.toInt()
        val ChipFpeText: Int = 0xFFC2410C.toInt()
        val ChipConfBg: Int = 0xFFD1FAE5.toInt()
        val ChipConfText: Int = 0xFF047857.toInt()

        // Chart utility tokens — light
        val ChartGrid: Int = 0xFFE2E5EB.toInt()
        val ChartBolus: Int = 0xFF2563EB.toInt()
        val ChartKH: Int = 0xFF0284C7.toInt()
    }

    /** Dark token set. */
    object Dark {
        /**
         * Dark mirrors Light one field per name, so a field added to one object also needs a
         * counterpart here for theme switching to find it.
         */
        val Bg: Int = 0xFF0B0F1A.toInt()
        val Surface: Int = 0xFF131923.toInt()
        val SurfaceDim: Int = 0xFF0D131F.toInt()
        /**
         * As in Light, ChartGrid repeats this Border value.
         */
        val Border: Int = 0xFF1F2733.toInt()
        val BorderStrong: Int = 0xFF2F3845.toInt()
        val TextPrimary: Int = 0xFFF1F4F8.toInt()
        val TextSecondary: Int = 0xFFDDE3EC.toInt()
        val TextMuted: Int = 0xFFB6BECC.toInt()
        val TextDim: Int = 0xFF8E97A6.toInt()
        val TextVeryDim: Int = 0xFF5B6473.toInt()

        /**
         * Unlike in Light, AccentBright here is not the same value as BrandBlue.
         */
        val AccentBright: Int = 0xFF66CDED.toInt()
        val AccentGreen: Int = 0xFF2BCE7B.toInt()
        val AccentCyan: Int = 0xFF00BCD4.toInt()
        val AccentBlue: Int = 0xFF60A5FA.toInt()
        val AccentAmber: Int = 0xFFFBBF24.toInt()
        val AccentOrange: Int = 0xFFF97316.toInt()
        val AccentRed: Int = 0xFFF87171.toInt()
        val AccentPurple: Int = 0xFFA78BFA.toInt()
        val AccentPink: Int = 0xFFF472B6.toInt()

        val DestructiveBg: Int = 0xFF2C1618.toInt()
        val DestructiveText: Int = 0xFFD69A9A.toInt()

        // Chip colours — dark (backgrounds are semi-transparent)
        val ChipGiBg: Int = 0x29FB923C.toInt()
        val ChipGiText: Int = 0xFFFCA66F.toInt()
        val ChipKcalBg: Int = 0x2960A5FA.toInt()
        val ChipKcalText: Int = 0xFF93C1FF.toInt()
        /**
         * ChipFatBg has alpha 0x2E (46 of 255, about 18%), while the other dark chip backgrounds
         * use 0x29 (41 of 255, about 16%).
         */
        val ChipFatBg: Int = 0x2EA78BFA.toInt()
        val ChipFatText: Int = 0xFFC3A7F3.toInt()
        val ChipProteinBg: Int = 0x29F87171.toInt()
        val ChipProteinText: Int = 0xFFFCA5A5.toInt()
        /**
         * ChipFpe repeats ChipGi's dark values exactly, matching the light theme.
         */
        val ChipFpeBg: Int = 0x29FB923C.toInt()
        val ChipFpeText: Int = 0xFFFCA66F.toInt()
        val ChipConfBg: Int = 0x296EE7B7.toInt()
        /**
         * ChipConfText has the same RGB part as ChipConfBg, and only the alpha differs: 0xFF here
         * and 0x29 on the background.
         */
        val ChipConfText: Int = 0xFF6EE7B7.toInt()

        val ChartGrid: Int = 0xFF1F2733.toInt()
        val ChartBolus: Int = 0xFF3B82F6.toInt()
        val ChartKH: Int = 0xFF0EA5E9.toInt()
    }
}
