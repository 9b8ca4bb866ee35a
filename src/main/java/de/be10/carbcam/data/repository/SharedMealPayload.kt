package de.be10.carbcam.data.repository

/**
 * A logged meal as the share sheet hands it to [ShareRepository.shareMeal].
 *
 * This is the app-side form. On the wire the meal goes out as [SharePayload] (the share page's
 * JSON) plus the optional `photo_thumb`; see [ShareRepository.shareMeal] for how each field maps.
 * [eaten_at], [confidence], [carb_range] and [liquid_carbs_g] have no place in that format and are
 * not sent.
 */
data class SharedMealPayload(
    /** The meal's Nightscout id; the server keys the share by it (one share per meal). */
    val meal_id: String,
    /** When the meal was eaten, epoch ms. */
    val eaten_at: Long? = null,
    /** The carbs the sharer settled on (their correction, else the AI estimate). */
    val community_carbs_g: Int,
    /** The AI estimate. */
    val ai_carbs_g: Int,
    val confidence: String? = null,
    val carb_range: String? = null,
    val liquid_carbs_g: Int? = null,
    val items: List<SharedFoodItem> = emptyList(),
    /** Base64 JPEG thumbnail from [PhotoRepository.buildShareThumb], or null for no photo. */
    val photo_thumb: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val location_name: String? = null,
    /** Free text, at most 200 characters in the sheet; null for none. */
    val comment: String? = null,
)
