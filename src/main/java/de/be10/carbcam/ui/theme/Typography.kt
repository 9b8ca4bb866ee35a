/*
 * Builds the app's Material 3 typography by overriding eight text roles, all in the platform
 * default font. Any role not passed here keeps the default that the Typography constructor gives
 * it. CarbCamTheme applies this set.
 */
package de.be10.carbcam.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The body styles set an explicit line height, for example 15sp text on 22sp lines for bodyLarge.
 * labelMedium is the only style that adds letter spacing.
 */
val CarbCamTypography = Typography(
    displayLarge = TextStyle(fontSize = 40.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Default),
    headlineLarge = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Default),
    titleLarge = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Default),
    titleMedium = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Default),
    bodyLarge = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Normal, fontFamily = FontFamily.Default, lineHeight = 22.sp),
    bodyMedium = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Normal, fontFamily = FontFamily.Default, lineHeight = 18.sp),
    bodySmall = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Normal, fontFamily = FontFamily.Default, lineHeight = 16.sp),
    labelMedium = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Default, letterSpacing = 0.5.sp),
)
