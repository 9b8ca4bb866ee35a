package de.be10.carbcam.ui.theme

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Bottom inset of the system navigation bar, provided by MainActivity. */
val localNavBarBottomDp = compositionLocalOf { 0.dp }
