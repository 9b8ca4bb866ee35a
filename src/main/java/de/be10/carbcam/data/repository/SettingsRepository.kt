/*
 * Checks and normalizes each settings change before it reaches the persistent store, and exposes
 * the stored settings as a flow. Each setter is a suspend call that passes SettingsStore.update a
 * transform from the current CarbCamSettings snapshot to a modified copy, so the change is built
 * from the state the store hands to the transform. Many setters trim, lowercase, filter or clamp
 * their input. A few change two fields together: provider and model, units and their override
 * flag, or Nightscout use and the local install token.
 */
package de.be10.carbcam.data.repository

import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.data.prefs.SettingsStore
import de.be10.carbcam.shared.util.SharedNsApi
import de.be10.carbcam.shared.util.SharedScanOffset
import de.be10.carbcam.shared.util.sanitizeApiKey
import kotlinx.coroutines.flow.Flow
import java.security.SecureRandom
import java.util.Locale

class SettingsRepository(private val store: SettingsStore) {

    /**
     * Passes through whatever the store emits. The setters return no new state, so callers see the
     * result of a change by collecting this flow.
     */
    val settings: Flow<CarbCamSettings> = store.data

    suspend fun setNsUrl(url: String) = store.update { it.copy(nsUrl = url.trim()) }
    suspend fun setApiSecret(secret: String) = store.update { it.copy(apiSecret = secret) }
    /**
     * The value from SharedNsApi.normalizeVersion is stored, not the raw input.
     */
    suspend fun setNsApiVersion(version: String) =
        store.update { it.copy(nsApiVersion = SharedNsApi.normalizeVersion(version)) }
    suspend fun setNsAccessToken(token: String) =
        store.update { it.copy(nsAccessToken = token.trim()) }
    /**
     * Lowercasing with Locale.ROOT keeps the result the same on every device locale; for example,
     * a Turkish locale would otherwise turn "I" into a dotless i.
     */
    suspend fun setSubdomain(sub: String) = store.update { it.copy(subdomain = sub.trim().lowercase(Locale.ROOT)) }
    suspend fun setSubdomainPort(port: String) = store.update {
        // Keeps only the digit characters after trimming, so " 80a80 " is stored as "8080". Input
        // with no digits stores an empty string.
        it.copy(subdomainPort = port.trim().filter(Char::isDigit))
    }
    suspend fun setUseTenBe(on: Boolean) = store.update { it.copy(useTenBe = on) }
    /**
     * Turning Nightscout off creates a local install token only if none exists. An existing token
     * is kept, and turning Nightscout on never clears it.
     */
    suspend fun setUseNightscout(on: Boolean) = store.update { s ->
        val token = if (!on && s.localInstallToken.isBlank()) generateLocalInstallToken() else s.localInstallToken
        s.copy(useNightscout = on, localInstallToken = token)
    }
    /**
     * Writes a token only when the stored one is blank, so repeated calls keep the first token
     * generated.
     */
    suspend fun ensureLocalInstallToken() = store.update { s ->
        if (s.localInstallToken.isBlank()) s.copy(localInstallToken = generateLocalInstallToken()) else s
    }

    /**
     * Fills 16 bytes from SecureRandom and formats each byte as two lowercase hex digits. Negative
     * bytes are formatted as their unsigned value, so the result is always 32 characters.
     */
    private fun generateLocalInstallToken(): String {
        val bytes = ByteArray(16)
        SecureRandom().nextBytes(bytes)
        return bytes.joinToString("") { "%02x".format(it) }
    }
    suspend fun setLanguage(lang: String) = store.update { it.copy(lang = lang) }
    suspend fun setTabBottom(on: Boolean) = store.update { it.copy(tabBottom = on) }
    suspend fun setBetaOk(on: Boolean) = store.update { it.copy(betaOk = on) }
    suspend fun setNsUnits(units: String) = store.update { it.copy(nsUnits = units) }
    /**
     * An automatically detected unit is applied only while nsUnitsOverride is false. Once the
     * override is set, this call returns the snapshot unchanged.
     */
    suspend fun setNsUnitsIfAuto(units: String) = store.update {
        if (!it.nsUnitsOverride) it.copy(nsUnits = units) else it
    }
    /**
     * With units left null, only the override flag changes and the current nsUnits is kept.
     */
    suspend fun setNsUnitsOverride(override: Boolean, units: String? = null) = store.update {
        if (units != null) it.copy(nsUnits = units, nsUnitsOverride = override)
        else it.copy(nsUnitsOverride = override)
    }
    suspend fun setAiApiKey(key: String) = store.update {
        it.copy(aiApiKey = sanitizeApiKey(key))
    }
    suspend fun setTheme(theme: String) = store.update { it.copy(theme = theme) }
    suspend fun setShowScanTips(on: Boolean) = store.update { it.copy(showScanTips = on) }
    /** The stored flag is the opposite of the switch: turning the dialog off dismisses it for good. */
    suspend fun setWhatsNewEnabled(on: Boolean) = store.update { it.copy(whatsNewDismissedForever = !on) }
    suspend fun setShowAiAnalysisInfo(on: Boolean) = store.update { it.copy(showAiAnalysisInfo = on) }
    suspend fun setProAnalyse(on: Boolean) = store.update { it.copy(proAnalyse = on) }
    suspend fun setDisableCacheOnByok(on: Boolean) = store.update { it.copy(disableCacheOnByok = on) }
    suspend fun setHealthSync(on: Boolean) = store.update { it.copy(healthSyncEnabled = on) }
    // Unknown providers fall back to "auto"; switching provider clears the chosen model
    suspend fun setAiProvider(provider: String) = store.update {
        // The allow-list is checked against the trimmed, lowercased value. For example, " OpenAI "
        // is stored as "openai", and "foo" is stored as "auto".
        val normalized = provider.lowercase(Locale.ROOT).trim().let {
            if (it !in setOf("anthropic", "claude", "gemini", "openai", "xai", "azure", "zhipu", "mistral", "openrouter"))
                "auto" else provider.lowercase(Locale.ROOT).trim()
        }
        // The model is cleared only when the normalized provider differs from the stored one.
        // Re-selecting the same provider keeps aiModel.
        if (it.aiProvider != normalized) it.copy(aiProvider = normalized, aiModel = "")
        else it.copy(aiProvider = normalized)
    }
    suspend fun setAiModel(model: String) = store.update { it.copy(aiModel = model.trim()) }
    suspend fun setBgCacheServerEnabled(on: Boolean) = store.update { it.copy(bgCacheServerEnabled = on) }
    suspend fun setBgAnalysisEnabled(on: Boolean) = store.update { it.copy(bgAnalysisEnabled = on) }
    suspend fun setSaveToGallery(on: Boolean) = store.update { it.copy(saveToGallery = on) }
    suspend fun setAbCompareEnabled(on: Boolean) = store.update { it.copy(abCompareEnabled = on) }
    /**
     * Out-of-range values are clamped rather than rejected; for example, 0.95 is stored as 0.8 and
     * 0.1 as 0.3.
     */
    suspend fun setSimilarityThreshold(value: Float) =
        store.update { it.copy(similarityThreshold = value.coerceIn(0.3f, 0.8f)) }
    suspend fun setKiCalibration(value: Float) =
        store.update { it.copy(kiCalibration = value.coerceIn(0.5f, 1.0f)) }
    suspend fun setSaveLocation(on: Boolean) = store.update { it.copy(saveLocation = on) }
    suspend fun setSaveCarbsToNightscout(on: Boolean) = store.update { it.copy(saveCarbsToNightscout = on) }
    suspend fun setAapsPackageOverride(value: String) =
        store.update { it.copy(aapsPackageOverride = value.trim()) }
    suspend fun setEngagementReminderEnabled(on: Boolean) =
        store.update { it.copy(engagementReminderEnabled = on) }
    suspend fun setMealReminderEnabled(on: Boolean) =
        store.update { it.copy(mealReminderEnabled = on) }
    /**
     * Clamped to 5..100, so 2 is stored as 5.
     */
    suspend fun setMealReminderMinCarbs(value: Int) =
        store.update { it.copy(mealReminderMinCarbs = value.coerceIn(5, 100)) }
    suspend fun setGroupScansEnabled(on: Boolean) = store.update { it.copy(groupScansEnabled = on) }
    suspend fun setLoopShareButtonsEnabled(on: Boolean) =
        store.update { it.copy(loopShareButtonsEnabled = on) }
    suspend fun setSwapSaveBolusButtons(on: Boolean) =
        store.update { it.copy(swapSaveBolusButtons = on) }
    suspend fun setDevForceNoCache(on: Boolean) = store.update { it.copy(devForceNoCache = on) }
    suspend fun setDevLeanFields(fields: String) = store.update { it.copy(devLeanFields = fields) }
    /**
     * Clamped to 15..240 minutes, so 300 is stored as 240.
     */
    suspend fun setGroupScansWindowMin(value: Int) =
        store.update { it.copy(groupScansWindowMin = value.coerceIn(15, 240)) }
    suspend fun setMealOffsetMin(value: Int) = store.update {
        // SharedScanOffset.clampDefault decides the stored range for the offset.
        it.copy(mealOffsetMin = SharedScanOffset.clampDefault(value))
    }
    suspend fun setCarbWarnLimit(value: Int) = store.update {
        // Non-positive values store 0; anything else is clamped to 5..500
        it.copy(carbWarnLimit = if (value <= 0) 0 else value.coerceIn(5, 500))
    }
    suspend fun setBolusReminderEnabled(on: Boolean) =
        store.update { it.copy(bolusReminderEnabled = on) }
    suspend fun setMealtimeQuestionReminderEnabled(on: Boolean) =
        store.update { it.copy(mealtimeQuestionReminderEnabled = on) }
    suspend fun setRestaurantReminderEnabled(on: Boolean) =
        store.update { it.copy(restaurantReminderEnabled = on) }
    /**
     * Clamped to 10..90, so a dwell of 5 is stored as 10.
     */
    suspend fun setRestaurantReminderDwellMin(min: Int) =
        store.update { it.copy(restaurantReminderDwellMin = min.coerceIn(10, 90)) }
    /**
     * The coordinates are stored as given; only the radius is clamped. For example, a radius of 10
     * is stored as 25 and 1000 as 250.
     */
    suspend fun setRestaurantReminderHome(lat: Double, lng: Double, radiusM: Int) =
        store.update {
            it.copy(
                restaurantReminderHomeLat = lat,
                restaurantReminderHomeLng = lng,
                restaurantReminderHomeRadiusM = radiusM.coerceIn(25, 250)
            )
        }
    /**
     * Clearing sets both coordinates to 0.0 and leaves the stored radius unchanged.
     */
    suspend fun clearRestaurantReminderHome() =
        store.update { it.copy(restaurantReminderHomeLat = 0.0, restaurantReminderHomeLng = 0.0) }
    /**
     * Negative goals are stored as 0, and positive goals have no upper bound.
     */
    suspend fun setDailyKhGoal(value: Int) = store.update { it.copy(dailyKhGoal = value.coerceAtLeast(0)) }
    suspend fun setDailyKcalGoal(value: Int) = store.update { it.copy(dailyKcalGoal = value.coerceAtLeast(0)) }
    suspend fun setDailyFatGoal(value: Int) = store.update { it.copy(dailyFatGoal = value.coerceAtLeast(0)) }
    suspend fun setDailyProteinGoal(value: Int) = store.update { it.copy(dailyProteinGoal = value.coerceAtLeast(0)) }
    /**
     * Each bound is clamped on its own, and the four values are not compared with each other. For
     * example, goodHigh 500 is stored as 400 and goodLow 20 is stored as 40, whatever the other
     * thresholds are.
     */
    suspend fun setBgQualityThresholds(
        goodHigh: Int,
        okHigh: Int,
        goodLow: Int,
        okLow: Int,
    ) = store.update {
        it.copy(
            bgQualityGoodHigh = goodHigh.coerceIn(80, 400),
            bgQualityOkHigh = okHigh.coerceIn(80, 400),
            bgQualityGoodLow = goodLow.coerceIn(40, 140),
            bgQualityOkLow = okLow.coerceIn(40, 140),
        )
    }
    /**
     * The consent flag is stored unchanged, like the other boolean setters.
     */
    suspend fun setAnalyticsConsent(granted: Boolean) = store.update {
        it.copy(analyticsConsent = granted)
    }
}
