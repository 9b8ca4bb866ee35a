package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

/**
 * Ein einzelnes Nahrungsmittel nach dem Refinement. Felder mit Zahl-Mapping
 * werden über [LenientInt] (de)serialisiert.
 */
@Serializable
data class RefinedFood(
    val name: String,
    @Serializable(with = LenientInt::class) val carbs_g: Int = 0,
    @Serializable(with = LenientInt::class) val portion_g: Int = 0,
    /** Gibt an, ob der Wert verfeinert wurde; null, wenn nicht geliefert. */
    val refined: Boolean? = null,
    val refined_source: String? = null,
    @Serializable(with = LenientInt::class) val suggested_carbs_g: Int = 0,
    val suggested_source: String? = null,
    /** Der Nutzer soll selbst auswählen. */
    val needs_user_choice: Boolean? = null
)
