package de.be10.carbcam.ui.settings

import android.content.Context

import androidx.compose.runtime.MutableState

import de.be10.carbcam.data.prefs.CarbCamSettings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Setzt addressLabel; lädt das Label nur auf Dispatchers.IO, wenn Home gesetzt ist, sonst null. */
internal suspend fun updateAddressLabel(
    homeSet: Boolean,
    addrCtx: Context,
    s: CarbCamSettings,
    addressLabel: MutableState<String?>
) {
    // Only the label lookup runs on the IO dispatcher. Without a home, the label is set to null
    // and no lookup happens.
    val label = if (homeSet) withContext(Dispatchers.IO) { homeAddressLookup(addrCtx, s) } else null
    setAddressLabel(addressLabel, label)
}

private fun setAddressLabel(addressLabel: MutableState<String?>, label: String?) { addressLabel.value = label }
