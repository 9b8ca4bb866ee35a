/*
 * Renders a fixed list of open-source libraries inside a column, each row showing a name and
 * license label and opening the library's web page when tapped. The entries are name, license and
 * url triples, destructured per row, and a tap passes the url to openLegalUrl2, which sends an
 * ACTION_VIEW intent. Rows are separated by thin translucent dividers, with none after the final
 * entry.
 */
package de.be10.carbcam.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.be10.carbcam.ui.theme.CarbCamColors

@Composable
internal fun ColumnScope.CarbCamOssLibraries(legalCtx: Context) {
    // Each triple is display name, license label and link, and the order here is the order shown
    // on screen.
    val items = listOf(
        Triple("Kotlin & Coroutines", "Apache 2.0", "https://kotlinlang.org"),
        Triple("Jetpack Compose", "Apache 2.0", "https://developer.android.com/jetpack/compose"),
        Triple("Retrofit (Square)", "Apache 2.0", "https://square.github.io/retrofit/"),
        Triple("OkHttp (Square)", "Apache 2.0", "https://square.github.io/okhttp/"),
        Triple("Coil (Image Loading)", "Apache 2.0", "https://coil-kt.github.io/coil/"),
        Triple("Room Database", "Apache 2.0", "https://developer.android.com/jetpack/androidx/releases/room"),
        Triple("Ktor (KMP HTTP)", "Apache 2.0", "https://ktor.io/"),
        Triple("kotlinx.serialization", "Apache 2.0", "https://github.com/Kotlin/kotlinx.serialization"),
        Triple("kotlinx.datetime", "Apache 2.0", "https://github.com/Kotlin/kotlinx-datetime"),
        Triple("ML Kit Barcode", "Apache 2.0", "https://developers.google.com/ml-kit"),
        Triple("CameraX", "Apache 2.0", "https://developer.android.com/jetpack/androidx/releases/camera"),
        Triple("XcodeGen (iOS Build)", "MIT", "https://github.com/yonaskolb/XcodeGen")
    )
    // The remembered interaction source is created once per row, which holds because the list is
    // fixed and rows keep the same order on every composition. Passing a null indication means the
    // row gives no ripple or other visual feedback on tap, while the whole row width stays
    // tappable.
    items.forEachIndexed { index, (name, license, url) ->
        Row(
            modifier = Modifier.fillMaxWidth()
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = { openLegalUrl2(legalCtx, url) })
                .padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight gives this column all width the arrow leaves free, so the arrow sits at
            // the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = name, color = CarbCamColors.textSecondary, fontSize = 13.sp)
                Text(text = license, color = CarbCamColors.textDim, fontSize = 10.sp)
            }
            Text(text = "→", color = CarbCamColors.accentCyan, fontSize = 14.sp)
        }
        // A divider follows every row except the last: with these 12 entries lastIndex is 11, so
        // indices 0 to 10 get dividers, 11 in total.
        if (index < items.lastIndex) Box(Modifier.fillMaxWidth().height(1.dp).background(CarbCamColors.border.copy(alpha = 0.3f)))
    }
}

// Failures (e.g. no app to handle the link) are ignored.
private fun openLegalUrl2(context: Context, url: String) {
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
}
