/*
 * Turns a pasted Nightscout URL or a local token into a short anonymous install id. sanitizeNsUrl
 * normalizes the URL first, and fromNsUrl strips protocol, path and port from that result, then
 * hashes either the hosted subdomain or the whole remaining URL with a tagged prefix, keeping the
 * first 24 characters. Unusable input yields ANON.
 */
package de.be10.carbcam.shared.util

/**
 * Helpers for the anonymous install_id (hash of a normalized Nightscout URL).
 * Hashing goes through [SharedCrypto].
 */
object SharedInstallId {
    const val ANON = "anon"
    private val HTTPS_PREFIX = Regex("^https?://")
    private val TRAILING_SLASH = Regex("/+$")
    private val PORT_SUFFIX = Regex(":\\d+$")
    private val TENBE_HOST = Regex("^([a-z0-9-]+)\\.(?:ns\\.hosting|hosting|nshosting)\\.example$")
    private val TENBE_LOOSE = Regex("([a-z0-9][a-z0-9-]*)\\.(?:ns\\.hosting|hosting|nshosting)\\.example")
    private val DUP_PROTOCOL = Regex("^(?:https?://)+")
    private val WHITESPACE = Regex("\\s+")

    fun sanitizeNsUrl(input: String?): String {
        if (input.isNullOrBlank()) return ""
        var s = input.trim().lowercase().replace(TRAILING_SLASH, "")
        if (s.isEmpty()) return ""
        // Extract the official hosted subdomain from a pasted URL when present.
        TENBE_LOOSE.find(s)?.let { m ->
            val sub = m.groupValues[1]
            return "https://$sub.ns.hosting.example"
        }
        // Otherwise: collapse duplicated protocol prefixes ("https://https://x" -> "https://x")
        // and re-inject a protocol when missing entirely.
        s = s.replace(DUP_PROTOCOL, "https://")
        if (!s.startsWith("http://") && !s.startsWith("https://")) s = "https://$s"
        return s
    }

    fun fromNsUrl(nsUrl: String?): String {
        if (nsUrl.isNullOrBlank()) return ANON
        val normalized = sanitizeNsUrl(nsUrl)
        if (normalized.isEmpty()) return ANON
        val withoutProto = normalized.replace(HTTPS_PREFIX, "").replace(TRAILING_SLASH, "")
        if (withoutProto.isEmpty()) return ANON
        val sender = withoutProto.substringBefore('/')
        val noPort = sender.replace(PORT_SUFFIX, "")
        // Rejects hosts that are empty after removing the port or look malformed with leading or
        // doubled dots.
        if (noPort.isEmpty() || noPort.startsWith(".") || noPort.contains("..")) return ANON

        val tenbe = TENBE_HOST.find(noPort)
        // Hosted URLs hash only the subdomain; other URLs hash host plus path, including any port.
        val rawSender = tenbe?.groupValues?.get(1) ?: withoutProto
        val collapsed = rawSender
            .trim()
            .lowercase()
            .replace(WHITESPACE, " ")
        if (collapsed.isEmpty()) return ANON

        // The 10be/ext tags keep a hosted subdomain and an identical external string from sharing
        // an id.
        val hashSource = if (tenbe != null) {
            "carbcam-install|10be:$collapsed"
        } else {
            "carbcam-install|ext:$collapsed"
        }
        return SharedCrypto.sha256(hashSource).take(24).ifEmpty { ANON }
    }

    /** Install id derived from a local token. */
    fun fromLocalToken(token: String): String {
        val collapsed = token.trim().lowercase()
        if (collapsed.isEmpty()) return ANON
        return SharedCrypto.sha256("carbcam-install|local:$collapsed").take(24).ifEmpty { ANON }
    }
}
