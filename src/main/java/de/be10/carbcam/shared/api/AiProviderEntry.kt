package de.be10.carbcam.shared.api

/** One provider entry: its key, display label and available models.
 *
 * [defaultModel] may be `null` when the provider has no default. */
data class AiProviderEntry(
    val key: String,
    val label: String,
    val models: List<String>,
    val byokOnly: Boolean = false,
    val defaultModel: String? = null,
    /** The subset of [models] that requires a subscription. Empty for
     * providers with no such models. */
    val subscriptionModels: List<String> = emptyList(),
)
