/*
 * Provides a built-in AiModelsConfig snapshot together with the relative path of the config JSON
 * and a refresh interval. The snapshot lists ten providers, each keyed by a short id, with a
 * display label, its model ids and a default model taken from that list. Five providers are marked
 * byokOnly, and only the Anthropic entry names subscriptionModels. All values are compile-time or
 * load-time constants with no mutable state, so nothing here depends on call order.
 */
package de.be10.carbcam.shared.api

/**
 * Eingebaute Standardwerte der KI-Modell-Konfiguration samt Abrufpfad und
 * Aktualisierungsintervall.
 */
object SharedAiModelsDefaults {
    /**
     * Evaluates to 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, i.e. one day; the leading 24L
     * makes the whole product, and thus the constant, a Long.
     */
    const val REFRESH_INTERVAL_MS = 24L * 60 * 60 * 1000
    /**
     * The path starts with a slash and carries no scheme or host, so it only becomes a full URL
     * once joined to a base address.
     */
    const val URL_PATH = "/carbcam-config/ai-models.json"

    /**
     * Every defaultModel in the snapshot appears in its own provider's models list, and
     * defaultProvider "gemini" matches an existing key, so lookups of either default within this
     * snapshot resolve. The Anthropic subscriptionModels are a subset of its models.
     */
    val snapshot = AiModelsConfig(
        version = 11,
        updatedAt = "2026-07-25",
        providers = listOf(
            AiProviderEntry(
                key = "anthropic", label = "Claude (Anthropic)",
                models = listOf("claude-opus-4-8", "claude-sonnet-4-6", "claude-haiku-4-5"),
                defaultModel = "claude-haiku-4-5",
                subscriptionModels = listOf("claude-opus-4-8", "claude-sonnet-4-6")
            ),
            AiProviderEntry(
                key = "gemini", label = "Gemini (Google)",
                models = listOf(
                    "gemini-3.8-flash", "gemini-3.6-flash", "gemini-3.1-flash-lite",
                    "gemini-2.5-pro", "gemini-2.5-flash"
                ),
                defaultModel = "gemini-3.6-flash"
            ),
            AiProviderEntry(
                key = "openai", label = "ChatGPT (OpenAI)",
                models = listOf(
                    "gpt-5.6-sol", "gpt-5.6-terra", "gpt-5.6-luna", "gpt-5", "gpt-5-mini",
                    "gpt-5-nano", "gpt-4.1", "gpt-4.1-mini", "gpt-4o", "gpt-4o-mini"
                ),
                defaultModel = "gpt-5-mini"
            ),
            AiProviderEntry(
                key = "xai", label = "xAI (Grok)",
                models = listOf("grok-2-vision-1212", "grok-vision-beta"),
                defaultModel = "grok-2-vision-1212"
            ),
            AiProviderEntry(
                key = "azure", label = "Azure OpenAI",
                models = listOf("gpt-4o", "gpt-4o-mini"),
                byokOnly = true, defaultModel = "gpt-4o"
            ),
            AiProviderEntry(
                key = "zhipu", label = "Zhipu GLM",
                models = listOf("glm-4v-plus", "glm-4v"),
                byokOnly = true, defaultModel = "glm-4v-plus"
            ),
            AiProviderEntry(
                key = "mistral", label = "Mistral",
                models = listOf("mistral-small-latest", "pixtral-large-latest", "pixtral-12b-2409"),
                defaultModel = "pixtral-large-latest"
            ),
            AiProviderEntry(
                key = "openrouter", label = "OpenRouter",
                models = listOf(
                    "anthropic/claude-sonnet-4", "openai/gpt-4o", "google/gemini-2.5-flash",
                    "qwen/qwen2.5-vl-72b-instruct", "meta-llama/llama-3.2-90b-vision-instruct",
                    "mistralai/pixtral-large-2411"
                ),
                byokOnly = true, defaultModel = "anthropic/claude-sonnet-4"
            ),
            AiProviderEntry(
                key = "qwen", label = "Qwen (Alibaba)",
                models = listOf("qwen3-vl-plus", "qwen3-vl-235b-a22b-instruct"),
                byokOnly = true, defaultModel = "qwen3-vl-plus"
            ),
            AiProviderEntry(
                key = "moonshot", label = "Kimi (Moonshot)",
                models = listOf("kimi-k3"),
                byokOnly = true, defaultModel = "kimi-k3"
            )
        ),
        defaultProvider = "gemini"
    )
}
