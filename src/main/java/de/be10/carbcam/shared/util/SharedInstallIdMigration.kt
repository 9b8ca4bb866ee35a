package de.be10.carbcam.shared.util

/**
 * Pure decision logic for migrating the install_id when it changes.
 */
object SharedInstallIdMigration {

    /**
     * Branch order in decide matters. An anon or blank current id is never saved or migrated to,
     * and equal ids skip before the last-id check.
     */
    enum class Action {
        /** No-op (already migrated, or no current id). */
        SKIP,

        /** Current id is known but no previous id is known — caller should persist newId. */
        SAVE_ONLY,

        /** Current id differs from the previous one — caller should migrate oldId to newId. */
        MIGRATE,
    }

    /**
     * SKIP leaves both ids empty, SAVE_ONLY fills only newId, and MIGRATE fills both.
     */
    data class Decision(
        val action: Action,
        val oldId: String = "",
        val newId: String = "",
    )

    /**
     * Same literal as SharedInstallId.ANON, so an unconfigured URL's id counts as unconfigured
     * here.
     */
    const val ANON_ID = "anon"

    /**
     * @param currentId   the current install id (empty or anon if not configured).
     * @param lastKnownId the previously persisted install id (empty if none).
     */
    fun decide(currentId: String, lastKnownId: String): Decision = when {
        // Still unconfigured -> nothing to do.
        currentId.isBlank() || currentId == ANON_ID -> Decision(Action.SKIP)

        // Already known: no work.
        currentId == lastKnownId -> Decision(Action.SKIP)

        // First time we see a configured id — there is nothing to migrate, but the
        // caller must persist it.
        lastKnownId.isBlank() || lastKnownId == ANON_ID -> Decision(
            action = Action.SAVE_ONLY,
            newId = currentId,
        )

        // Id actually changed -> migrate.
        else -> Decision(
            action = Action.MIGRATE,
            oldId = lastKnownId,
            newId = currentId,
        )
    }
}
