package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

/**
 * Reine Datenklassen fuer die Nightscout-Therapie-Profile.
 * Alle Felder haben Standardwerte (leer bzw. null), falls NS weniger liefert.
 */
@Serializable
data class SharedNsProfile(
    val defaultProfileName: String = "Default",
    val carbratio: List<SharedNsProfileEntry> = emptyList(),
    val sens: List<SharedNsProfileEntry> = emptyList(),
    val basal: List<SharedNsProfileEntry> = emptyList(),
    val units: String? = null,
)
