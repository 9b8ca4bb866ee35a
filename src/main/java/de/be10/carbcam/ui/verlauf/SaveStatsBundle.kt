/*
 * Hands a computed stats bundle to the repository's save call without changing it.
 */
package de.be10.carbcam.ui.verlauf

import de.be10.carbcam.data.repository.StatsCacheRepository
import de.be10.carbcam.shared.util.CachedStatsBundle

internal fun saveStatsBundle(repository: StatsCacheRepository, bundle: CachedStatsBundle) {
    repository.save(bundle)
}
