/*
 * Exposes the stored app settings to the UI as a StateFlow and forwards each change the UI makes
 * to the settings repository in its own coroutine. Two Nightscout checks also live here.
 * runConnectionTest reports its progress through testState, which goes Idle, then Loading, then
 * Success or Error, and clearTestResult sets it back to Idle. testNightscoutCredential writes its
 * result to credentialValid. The aiProvider and aiModel properties and the credential check read
 * the latest snapshot held in settings. Factory builds the instance from the application's
 * container.
 */
package de.be10.carbcam.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import de.be10.carbcam.CarbCamApp
import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.data.repository.NightscoutRepository
import de.be10.carbcam.data.repository.SettingsRepository
import de.be10.carbcam.shared.util.SharedNsApi
import de.be10.carbcam.shared.util.SharedServerError
import de.be10.carbcam.util.CarbCamAnalytics
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SettingsViewModel(
    internal val settingsRepository: SettingsRepository,
    private val nightscoutRepository: NightscoutRepository,
) : ViewModel() {

    /**
     * Because sharing starts eagerly, the repository flow is collected as soon as the ViewModel
     * exists. settings.value then holds its latest emission. Until the first emission arrives,
     * readers see this placeholder instance, whose API version is "v1".
     */
    val settings: StateFlow<CarbCamSettings> =
        settingsRepository.settings.stateIn(
            viewModelScope,
            SharingStarted.Eagerly,
            CarbCamSettings("", true, "", "", "", "v1", "", "mg", false, true, "de", "", "", true),
        )

    /**
     * Each setter launches a separate coroutine on viewModelScope and returns its Job. The new
     * value reaches settings only after the repository emits it, so reading settings.value right
     * after a call can still show the old value.
     */
    fun setUseTenBe(on: Boolean) = viewModelScope.launch { settingsRepository.setUseTenBe(on) }
    fun setUseNightscout(on: Boolean) = viewModelScope.launch { settingsRepository.setUseNightscout(on) }
    fun setSaveCarbsToNightscout(on: Boolean) = viewModelScope.launch { settingsRepository.setSaveCarbsToNightscout(on) }
    fun setSubdomain(sub: String) = viewModelScope.launch { settingsRepository.setSubdomain(sub) }
    fun setSubdomainPort(port: String) = viewModelScope.launch { settingsRepository.setSubdomainPort(port) }
    fun setNsUrl(url: String) = viewModelScope.launch { settingsRepository.setNsUrl(url) }
    fun setApiSecret(secret: String) = viewModelScope.launch { settingsRepository.setApiSecret(secret) }
    fun setNsApiVersion(version: String) = viewModelScope.launch { settingsRepository.setNsApiVersion(version) }
    fun setNsAccessToken(token: String) = viewModelScope.launch { settingsRepository.setNsAccessToken(token) }
    fun setLanguage(lang: String) = viewModelScope.launch { settingsRepository.setLanguage(lang) }
    fun setTabBottom(on: Boolean) = viewModelScope.launch { settingsRepository.setTabBottom(on) }
    fun setAiApiKey(key: String) = viewModelScope.launch { settingsRepository.setAiApiKey(key) }
    fun setTheme(theme: String) = viewModelScope.launch { settingsRepository.setTheme(theme) }
    fun setShowScanTips(on: Boolean) = viewModelScope.launch { settingsRepository.setShowScanTips(on) }
    fun setWhatsNewEnabled(on: Boolean) = viewModelScope.launch { settingsRepository.setWhatsNewEnabled(on) }
    fun setShowAiAnalysisInfo(on: Boolean) = viewModelScope.launch { settingsRepository.setShowAiAnalysisInfo(on) }
    fun setProAnalyse(on: Boolean) = viewModelScope.launch { settingsRepository.setProAnalyse(on) }
    fun setDisableCacheOnByok(on: Boolean) = viewModelScope.launch { settingsRepository.setDisableCacheOnByok(on) }
    fun setHealthSync(on: Boolean) = viewModelScope.launch { settingsRepository.setHealthSync(on) }
    fun setAiProvider(provider: String) = viewModelScope.launch { settingsRepository.setAiProvider(provider) }
    fun setAiModel(model: String) = viewModelScope.launch { settingsRepository.setAiModel(model) }
    fun setBgCacheServerEnabled(on: Boolean) = viewModelScope.launch { settingsRepository.setBgCacheServerEnabled(on) }
    fun setBgAnalysisEnabled(on: Boolean) = viewModelScope.launch { settingsRepository.setBgAnalysisEnabled(on) }
    fun setSaveToGallery(on: Boolean) = viewModelScope.launch { settingsRepository.setSaveToGallery(on) }
    fun setAbCompareEnabled(on: Boolean) = viewModelScope.launch { settingsRepository.setAbCompareEnabled(on) }
    fun setSimilarityThreshold(value: Float) = viewModelScope.launch { settingsRepository.setSimilarityThreshold(value) }
    fun setKiCalibration(value: Float) = viewModelScope.launch { settingsRepository.setKiCalibration(value) }
    fun setSaveLocation(on: Boolean) = viewModelScope.launch { settingsRepository.setSaveLocation(on) }
    fun setAapsPackageOverride(value: String) = viewModelScope.launch { settingsRepository.setAapsPackageOverride(value) }
    fun setMealReminderEnabled(on: Boolean) = viewModelScope.launch { settingsRepository.setMealReminderEnabled(on) }
    fun setEngagementReminderEnabled(on: Boolean) = viewModelScope.launch { settingsRepository.setEngagementReminderEnabled(on) }
    fun setMealtimeQuestionReminderEnabled(on: Boolean) = viewModelScope.launch { settingsRepository.setMealtimeQuestionReminderEnabled(on) }
    fun setMealReminderMinCarbs(value: Int) = viewModelScope.launch { settingsRepository.setMealReminderMinCarbs(value) }
    fun setGroupScansEnabled(on: Boolean) = viewModelScope.launch { settingsRepository.setGroupScansEnabled(on) }
    fun setLoopShareButtonsEnabled(on: Boolean) = viewModelScope.launch { settingsRepository.setLoopShareButtonsEnabled(on) }
    fun setSwapSaveBolusButtons(on: Boolean) = viewModelScope.launch { settingsRepository.setSwapSaveBolusButtons(on) }
    fun setDevForceNoCache(on: Boolean) = viewModelScope.launch { settingsRepository.setDevForceNoCache(on) }
    fun setDevLeanFields(fields: String) = viewModelScope.launch { settingsRepository.setDevLeanFields(fields) }
    fun setGroupScansWindowMin(value: Int) = viewModelScope.launch { settingsRepository.setGroupScansWindowMin(value) }
    fun setMealOffsetMin(value: Int) = viewModelScope.launch { settingsRepository.setMealOffsetMin(value) }
    fun setCarbWarnLimit(value: Int) = viewModelScope.launch { settingsRepository.setCarbWarnLimit(value) }
    fun setBolusReminderEnabled(on: Boolean) = viewModelScope.launch { settingsRepository.setBolusReminderEnabled(on) }
    fun setRestaurantReminderEnabled(on: Boolean) = viewModelScope.launch { settingsRepository.setRestaurantReminderEnabled(on) }
    fun setRestaurantReminderDwellMin(min: Int) = viewModelScope.launch { settingsRepository.setRestaurantReminderDwellMin(min) }
    /**
     * The latitude, longitude and radius are passed in one repository call, so the three values
     * are stored together.
     */
    fun setRestaurantReminderHome(lat: Double, lng: Double, radiusM: Int) =
        viewModelScope.launch { settingsRepository.setRestaurantReminderHome(lat, lng, radiusM) }
    fun clearRestaurantReminderHome() = viewModelScope.launch { settingsRepository.clearRestaurantReminderHome() }
    fun setDailyKhGoal(value: Int)         = viewModelScope.launch { settingsRepository.setDailyKhGoal(value) }
    fun setDailyKcalGoal(value: Int)       = viewModelScope.launch { settingsRepository.setDailyKcalGoal(value) }
    fun setDailyFatGoal(value: Int)        = viewModelScope.launch { settingsRepository.setDailyFatGoal(value) }
    fun setDailyProteinGoal(value: Int)    = viewModelScope.launch { settingsRepository.setDailyProteinGoal(value) }
    /**
     * All four thresholds are handed over in a single call rather than one setter per threshold.
     */
    fun setBgQualityThresholds(goodHigh: Int, okHigh: Int, goodLow: Int, okLow: Int) =
        viewModelScope.launch { settingsRepository.setBgQualityThresholds(goodHigh, okHigh, goodLow, okLow) }

    /**
     * Storing and applying run one after the other in the same coroutine.
     * CarbCamAnalytics.setConsent runs only after setAnalyticsConsent returns, so if storing
     * throws, the consent is not applied.
     */
    fun setAnalyticsConsent(granted: Boolean) =
        viewModelScope.launch {
            settingsRepository.setAnalyticsConsent(granted)
            // Apply the new consent to analytics right away.
            CarbCamAnalytics.setConsent(granted)
        }

    // ── Connection test ───────────────────────────────────────────────────────

    sealed class TestState {
        /**
         * Idle is the initial state, and clearTestResult sets it again.
         */
        data object Idle : TestState()
        data object Loading : TestState()
        /**
         * In this code runConnectionTest always sets status, treatments and entries to true. Only
         * write and units come from the server.
         */
        data class Success(
            val status: Boolean,
            val treatments: Boolean,
            val entries: Boolean,
            val write: Boolean,
            val units: String,
        ) : TestState()
        /**
         * message is the text from SharedServerError.nsFriendlyMessage, not the raw exception
         * text.
         */
        data class Error(val message: String) : TestState()
    }

    private val _testState = MutableStateFlow<TestState>(TestState.Idle)
    val testState: StateFlow<TestState> = _testState.asStateFlow()

    /**
     * The first value the flow gets is Loading. If fetchUnits returns "mmol" and testWrite returns
     * true, the state becomes Success with write = true and units = "mmol". If fetchUnits throws,
     * the state becomes Error instead, and neither setNsUnitsIfAuto nor testWrite runs.
     */
    fun runConnectionTest() {
        viewModelScope.launch {
            _testState.value = TestState.Loading
            // The try/catch is an expression, so exactly one of Success or Error is assigned after
            // Loading.
            _testState.value = try {
                val units = nightscoutRepository.fetchUnits()
                // The fetched units go to setNsUnitsIfAuto before the write test. They are passed
                // on even when the write test later fails.
                settingsRepository.setNsUnitsIfAuto(units)
                // A failed write test is turned into write = false and does not make the whole
                // test an Error.
                val write = runCatching { nightscoutRepository.testWrite() }.getOrDefault(false)
                TestState.Success(status = true, treatments = true, entries = true, write = write, units = units)
            } catch (e: Throwable) {
                TestState.Error(SharedServerError.nsFriendlyMessage(e.message))
            }
        }
    }

    fun clearTestResult() { _testState.value = TestState.Idle }

    /** The AI provider and model of the settings; setting one stores it. */
    var aiProvider: String
        get() = settings.value.aiProvider
        set(value) { setAiProvider(value) }
    /**
     * Both getters read the current settings snapshot. Both setters start a coroutine, so a get
     * right after a set can still return the previous value.
     */
    var aiModel: String
        get() = settings.value.aiModel
        set(value) { setAiModel(value) }

    fun setNsUnits(units: String) = viewModelScope.launch { settingsRepository.setNsUnits(units) }
    fun setNsUnitsOverride(override: Boolean) = viewModelScope.launch { settingsRepository.setNsUnitsOverride(override) }

    /** Whether the Nightscout address and secret (or token) being typed are accepted; null before a check. */
    private val _credentialValid = MutableStateFlow<Boolean?>(null)
    /**
     * Three states: null means not checked, or the input was blank; true means the server accepted
     * the credential; false means the check failed.
     */
    val credentialValid: StateFlow<Boolean?> = _credentialValid.asStateFlow()

    /** Checks typed Nightscout credentials against the server without saving them. */
    suspend fun testNightscoutCredential(baseUrl: String, credential: String) {
        // If either field is blank, the check is reset to null and no request is made.
        if (baseUrl.isBlank() || credential.isBlank()) { _credentialValid.value = null; return }
        val s = settings.value
        // The stored API version decides which parameter carries the typed credential. For v3 it
        // goes in accessToken and apiSecret is sent empty; otherwise it goes in apiSecret and
        // accessToken is sent empty.
        val v3 = SharedNsApi.isV3(s.nsApiVersion)
        // testNightscoutCredential is a suspend function, so this call runs in the caller's
        // coroutine. Only isSuccess of the returned Result is kept; the error detail is dropped.
        _credentialValid.value = nightscoutRepository.testConnection(
            url = baseUrl, apiSecret = if (v3) "" else credential, apiVersion = s.nsApiVersion, accessToken = if (v3) credential else "",
        ).isSuccess
    }

    companion object {
        /**
         * The application is cast to CarbCamApp, so the cast throws if the ViewModel is created
         * under any other Application class. Both repositories come from app.container.
         */
        val Factory = viewModelFactory {
            initializer {
                val app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as CarbCamApp
                SettingsViewModel(app.container.settingsRepository, app.container.nightscoutRepository)
            }
        }
    }
}
