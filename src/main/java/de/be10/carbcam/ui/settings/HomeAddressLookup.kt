package de.be10.carbcam.ui.settings

import android.content.Context
import android.location.Geocoder
import de.be10.carbcam.data.prefs.CarbCamSettings
import java.util.Locale

/**
 * Reverse-geocodes the saved home coordinate to a short address line.
 * Returns null when no address is found or the lookup fails.
 */
internal suspend fun homeAddressLookup(
    context: Context,
    s: CarbCamSettings,
): String? =
    runCatching {
      val geo = Geocoder(context, Locale.getDefault())
      // Asks for at most one address; this call blocks, and any exception it throws becomes null.
      val addrs =
          @Suppress("DEPRECATION")
          geo.getFromLocation(s.restaurantReminderHomeLat, s.restaurantReminderHomeLng, 1)
      val a = addrs?.firstOrNull() ?: return@runCatching null
      // Build a compact one-liner: "street num, city" from whatever
      // fields are present; null if nothing is present.
      val street = listOfNotNull(a.thoroughfare, a.subThoroughfare)
          .joinToString(" ")
          .takeIf { it.isNotBlank() }
      // Falls back to broader areas, e.g. "Main St", "5", "Town" gives "Main St 5, Town".
      val city = a.locality ?: a.subAdminArea ?: a.adminArea
      listOfNotNull(street, city).joinToString(", ").takeIf { it.isNotBlank() }
    }.getOrNull()
