package de.be10.carbcam.shared.api

/**
 * Config listing the available AI providers and their models.
 */
data class AiModelsConfig(
    val version: Int,
    /** Last-update timestamp. */
    val updatedAt: String,
    val providers: List<AiProviderEntry>,
    /** Provider key used by default. */
    val defaultProvider: String = "gemini",
) {
    /**
     * Keys match ignoring case, so "Gemini" finds "gemini". With duplicate keys the earliest entry
     * wins, and unknown keys give null.
     */
    fun providerByKey(key: String): AiProviderEntry? =
        providers.firstOrNull { it.key.equals(key, ignoreCase = true) }

    /** Default model for [providerKey], falling back to its first model; empty if none or unknown. */
    fun defaultModelFor(providerKey: String): String =
        providerByKey(providerKey)?.let { it.defaultModel?.takeIf(String::isNotBlank) ?: it.models.firstOrNull() } ?: ""
}
