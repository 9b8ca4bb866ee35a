package de.be10.carbcam.shared.api

/** Whether [model] is one of this provider's [AiProviderEntry.subscriptionModels],
 * compared case-insensitively. */
fun AiProviderEntry.requiresSubscription(model: String): Boolean =
    subscriptionModels.any { it.equals(model, ignoreCase = true) }
