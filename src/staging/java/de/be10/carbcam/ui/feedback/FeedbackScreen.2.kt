package de.be10.carbcam.ui.feedback

import de.be10.carbcam.data.db.FeedbackEntity
import de.be10.carbcam.data.repository.FeedbackRepository
import de.be10.carbcam.shared.util.parseNsIsoToMs
import kotlinx.serialization.json.Json

/**
 * Pick the chat history to show. Prefer [FeedbackEntity.repliesJson] (the full
 * persisted thread); an unparseable thread yields an empty history. Fall back to
 * the legacy note/status_comment pair when no thread is stored.
 */
internal fun buildFeedbackMessages(f: FeedbackEntity?): List<UiChatMessage> {
    if (f == null) return emptyList()
    val raw = f.repliesJson
    // A blank string counts as no stored thread, so it falls through to the note/status pair.
    if (!raw.isNullOrBlank()) {
        return runCatching {
            // Ignoring unknown keys keeps extra fields in stored messages from failing the whole
            // thread.
            val parser = Json { ignoreUnknownKeys = true; isLenient = true }
            val list = parser.decodeFromString(FeedbackRepository.messageListSer, raw)
            list.map {
                UiChatMessage(
                    sender = it.sender, text = it.text,
                    timestampMs = parseIsoToMs(it.timestamp),
                    adminName = it.admin_name, msgId = it.id,
                    hasPhoto = it.has_photo == true,
                )
            }
        }.getOrDefault(emptyList())
    }
    val msgs = mutableListOf<UiChatMessage>()
    if (f.note.isNotBlank()) {
        // The note always comes first, then the status comment.
        msgs += UiChatMessage("user", f.note, f.sentAtMs, null)
    }
    f.statusComment?.takeIf { it.isNotBlank() }?.let {
        msgs += UiChatMessage("admin", it, f.statusUpdatedAtMs, null)
    }
    return msgs
}

private fun parseIsoToMs(iso: String?): Long? = parseNsIsoToMs(iso)
