package de.be10.carbcam.shared.util

/**
 * Parsed content of a stored note: the recognised foods, carb values and
 * optional macro, FPE, photo and location data.
 */
data class SharedParsedNote(
    val foods: List<SharedParsedFood>,
    val aiCarbs: Int,
    val userCarbs: Int?,
    val gi: Int?,
    val kcal: Int?,
    // Optional macro values; null when the note doesn't carry them.
    val totalFatG: Int? = null,
    val totalProteinG: Int? = null,
    val fpeCarbsG: Int?,
    val fpeDelayMin: Int?,
    val fpeCarbsGAi: Int? = null,
    val photoFilenames: List<String>,
    val entryId: String?,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val locationName: String? = null,
    val userNote: String? = null,
    // Shared by entries that belong together; null when the note has none.
    val groupId: String? = null,
)
