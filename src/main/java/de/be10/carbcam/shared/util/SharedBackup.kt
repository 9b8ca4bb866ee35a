package de.be10.carbcam.shared.util

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Native Export/Import-Vertrag (Version-Vertrag + Liste sensibler Schlüssel).
 *
 * Backups werden als JSON kodiert: ein versioniertes [BackupManifest] und ein
 * [BackupArchive] mit Mahlzeiten, Foto-Metadaten und Settings.
 *
 * ## Settings-Kodierung
 * `"<typeTag>:<stringValue>"`, z. B. `"d:10.0"`. Der Tag macht den Typ beim
 * Import rekonstruierbar, ohne einzelne Schlüssel zu kennen. [splitSetting]
 * trennt am ERSTEN `:` — weitere Doppelpunkte bleiben Teil des Werts.
 */
object SharedBackup {

    /**
     * isReadable uses this as the upper bound, so raising it lets archives with older versions
     * through to migrate.
     */
    const val SCHEMA_VERSION = 1

    // ── Manifest (Versionierter Abschnitt) ──────────────────────────────────

    /**
     * Versioniertes Manifest eines Backups.
     *
     * `encodeDefaults = true` + explizite Defaults → die Felder werden IMMER
     * geschrieben; fehlt `schemaVersion` beim Lesen, gilt der Default `1`.
     */
    @Serializable
    data class BackupManifest(
        val schemaVersion: Int = SCHEMA_VERSION,
        val createdAtMs: Long = 0L,
        val appVersion: String = "",
        val platform: String = "",
        val mealCount: Int = 0,
        val photoCount: Int = 0,
        val settingsCount: Int = 0,
    )

    // ── Archiv: Meal + Photo-Metadaten ──────────────────────────────────────

    @Serializable
    data class BackupMeal(
        val id: String,
        val createdAtMs: Long,
        val notes: String,
        val enteredBy: String? = null,
        val nsUrl: String? = null,
    )

    /**
     * Foto-Metadaten (welche Slots ein Eintrag belegt). Die Bildbytes selbst
     * sind nicht enthalten, nur der Dateiname.
     */
    @Serializable
    data class BackupPhoto(
        val entryId: String? = null,
        val tsKey: Long = 0L,
        val slot: Int = 0,
        val filename: String,
    )

    /**
     * Every field has a default, so "{}" decodes to an empty archive.
     */
    @Serializable
    data class BackupArchive(
        val meals: List<BackupMeal> = emptyList(),
        val photos: List<BackupPhoto> = emptyList(),
        val settings: Map<String, String> = emptyMap(),
    )

    // ── Sensible Schlüssel ──────────────────────────────────────────────────

    /**
     * Preference-Schlüssel mit sensiblen Werten.
     */
    val SENSITIVE_SETTINGS_KEYS = setOf(
        "ns_url",
        "api_secret",
        "local_install_token",
        "claude_api_key",
    )

    // ── Laufzeit-Typtags (ohne Registry) ────────────────────────────────────

    const val ST_STRING = "s"
    /**
     * Encoded settings store these tags, so changing one stops existing backups from decoding to
     * the same type.
     */
    const val ST_INT = "i"
    const val ST_LONG = "l"
    const val ST_FLOAT = "f"
    const val ST_DOUBLE = "d"
    const val ST_BOOL = "b"

    /** Kodiert einen typisierten Rohwert als `"<tag>:<value>"`. */
    fun encodeSetting(typeTag: String, value: String): String = "$typeTag:$value"

    /**
     * Zerlegt einen kodierten Wert in (tag, value). Ohne Tag → [ST_STRING].
     *
     * `split` am ERSTEN Doppelpunkt — weitere Doppelpunkte bleiben im Wert.
     */
    fun splitSetting(encoded: String): Pair<String, String> {
        // Only the first colon splits, so "s:a:b" yields ("s", "a:b"); the tag constants contain
        // no colon, but values may.
        val idx = encoded.indexOf(':')
        // Without a colon the whole string is the value, typed as string: "abc" yields ("s",
        // "abc").
        if (idx < 0) return ST_STRING to encoded
        return encoded.substring(0, idx) to encoded.substring(idx + 1)
    }

    // ── Encode / Decode ─────────────────────────────────────────────────────

    private val json = Json {
        // Lets a manifest or archive with fields this schema lacks still decode instead of
        // failing.
        ignoreUnknownKeys = true   // toleriert unbekannte Felder
        encodeDefaults = true      // schreibt Defaults explizit
        prettyPrint = false
    }

    fun encodeManifest(manifest: BackupManifest): String =
        json.encodeToString(BackupManifest.serializer(), manifest)
    fun encodeArchive(archive: BackupArchive): String =
        json.encodeToString(BackupArchive.serializer(), archive)

    /**
     * Baut das Manifest aus dem Archiv: Zählwerte aus den Listen,
     * Metadaten (App-Version, Plattform, Zeitstempel) vom Aufrufer.
     */
    fun manifestFor(
        archive: BackupArchive,
        appVersion: String,
        platform: String,
        nowMs: Long,
    ) = BackupManifest(
        schemaVersion = SCHEMA_VERSION,
        createdAtMs = nowMs,
        appVersion = appVersion,
        platform = platform,
        mealCount = archive.meals.size,
        photoCount = archive.photos.size,
        settingsCount = archive.settings.size,
    )

    // ── Decode + Migrations-Schicht ─────────────────────────────────────────

    fun decodeManifest(jsonStr: String): BackupManifest =
        json.decodeFromString(BackupManifest.serializer(), jsonStr)

    /**
     * Malformed JSON, or a meal or photo missing a field that has no default, makes this throw a
     * SerializationException.
     */
    fun decodeArchive(jsonStr: String): BackupArchive =
        json.decodeFromString(BackupArchive.serializer(), jsonStr)

    /**
     * Lesbar, wenn das Backup dieselbe oder eine ÄLTERE Schema-Version hat.
     * Nur ein Backup mit neuerer Version ist unlesbar — [SCHEMA_VERSION] ist
     * die Obergrenze.
     */
    fun isReadable(manifest: BackupManifest): Boolean = manifest.schemaVersion <= SCHEMA_VERSION

    /**
     * Migrations-Pfad: hebt ein Archiv von der deklarierten Schema-Version auf
     * [SCHEMA_VERSION].
     *
     * Derzeit gibt es nur Version 1; das Archiv wird unverändert zurückgegeben.
     */
    fun migrate(manifest: BackupManifest, archive: BackupArchive): BackupArchive {
        if (manifest.schemaVersion == SCHEMA_VERSION) {
            // Aktuelle Version: keine Umwandlung nötig
        }
        // Every version reaches this line, so the same archive instance that was passed in is
        // returned.
        return archive
    }
}
