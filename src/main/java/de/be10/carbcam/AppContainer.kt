/*
 * Wires the app's services together by hand from the application context, with one shared instance
 * of each per container. Every repository, store and the database is a lazy property, so it is
 * built on first access, and a dependency is built when the first object that needs it is built.
 * For example, reading analyzeRepository also creates subscriptionRepository and
 * aiModelsRepository. The SharedFlow and StateFlow signals are created eagerly when the container
 * is constructed and act as in-process channels between screens and view models. billingManager
 * starts its billing connection the first time it is read.
 */
package de.be10.carbcam

import android.content.Context
import de.be10.carbcam.billing.BillingBackendClient
import de.be10.carbcam.billing.BillingManager
import de.be10.carbcam.data.api.ApiClient
import de.be10.carbcam.data.api.CarbCamProxyApi
import de.be10.carbcam.data.cache.ClusterHintCache
import de.be10.carbcam.data.db.CarbCamDatabase
import de.be10.carbcam.data.prefs.SettingsStore
import de.be10.carbcam.data.prefs.UsageHistoryStore
import de.be10.carbcam.data.repository.AiModelsRepository
import de.be10.carbcam.data.repository.AnalyzeRepository
import de.be10.carbcam.data.repository.BackupRepository
import de.be10.carbcam.data.repository.BarcodeRepository
import de.be10.carbcam.data.repository.BroadcastRepository
import de.be10.carbcam.data.repository.CurrentScanState
import de.be10.carbcam.data.repository.FeedbackRepository
import de.be10.carbcam.data.repository.LocationRepository
import de.be10.carbcam.data.repository.LogRepository
import de.be10.carbcam.data.repository.MealActionBus
import de.be10.carbcam.data.repository.NightscoutRepository
import de.be10.carbcam.data.repository.PersonalCorrectionRepository
import de.be10.carbcam.data.repository.PhotoRepository
import de.be10.carbcam.data.repository.PreUploadRepository
import de.be10.carbcam.data.repository.ReferralRepository
import de.be10.carbcam.data.repository.SettingsRepository
import de.be10.carbcam.data.repository.StatsCacheRepository
import de.be10.carbcam.data.repository.SubscriptionRepository
import de.be10.carbcam.data.repository.ToastBus
import de.be10.carbcam.data.repository.UpdateRepository
import de.be10.carbcam.health.HealthConnectService
import de.be10.carbcam.util.InstallId
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/**
 * Instanzen-Bereitstellung (Dependency Injection ohne Framework).
 * Repositories und DB lazy initialisiert.
 */
class AppContainer(private val appContext: Context) {

    /**
     * The database is opened only when something first needs a DAO or the database object. That
     * happens through nightscoutRepository, photoRepository, backupRepository or
     * feedbackRepository, or by reading this property directly.
     */
    val database: CarbCamDatabase by lazy { CarbCamDatabase.get(appContext) }

    /**
     * This single store instance is handed to most repositories below, so they all read and write
     * the same settings data.
     */
    val settingsStore: SettingsStore by lazy { SettingsStore(appContext) }

    val usageHistoryStore: UsageHistoryStore by lazy { UsageHistoryStore(appContext) }

    /** Stats-Cache. */
    val statsCacheRepository: StatsCacheRepository by lazy { StatsCacheRepository(appContext) }

    /** Standort-Lookup. */
    val locationRepository: LocationRepository by lazy { LocationRepository(appContext) }

    /** Personalisierte Korrekturfaktoren. */
    val personalCorrectionRepository: PersonalCorrectionRepository by lazy {
        PersonalCorrectionRepository(appContext)
    }

    /**
     * One shared log sink is passed into nearly every service here, including healthConnectService
     * and billingManager.
     */
    val logRepository: LogRepository by lazy { LogRepository(appContext = appContext) }

    /** Prozess-globaler State für den aktuellen Scan-Vorgang. */
    val currentScanState: CurrentScanState by lazy { CurrentScanState() }

    /** Zentraler Event-Bus für Mahlzeit-Aktionen. */
    val mealActionBus: MealActionBus by lazy { MealActionBus() }

    /** Globaler Toast-Bus für post-Operation-Feedback. */
    val toastBus: ToastBus by lazy { ToastBus() }

    /** CarbCam-Proxy-API. */
    val proxyApi: CarbCamProxyApi by lazy { ApiClient.carbCamProxyApi }

    /**
     * Signal an das VerlaufViewModel: ein Verlauf-Eintrag wurde gespeichert — der Verlauf-Tab
     * soll sich neu laden.
     */
    val verlaufRefreshSignal: MutableSharedFlow<Long> = MutableSharedFlow(
        replay = 1,
        extraBufferCapacity = 1,
    )

    /** Signal an das FeedbackViewModel: der Feedback-Tab wurde aktiv. */
    val feedbackTabSignal: MutableSharedFlow<Long> = MutableSharedFlow(
        replay = 1,
        extraBufferCapacity = 1,
    )

    // true, solange der Scan aktiv ist.
    val scanActive: MutableStateFlow<Boolean> = MutableStateFlow(false)

    /** Anfrage, das NearbySheet zu öffnen (null = keine). */
    val nearbySheetRequest: MutableStateFlow<NearbySheetArgs?> = MutableStateFlow(null)

    /**
     * Signal pro Tab-Doppel-Tap — collected von den jeweiligen Screens.
     */
    val verlaufTabDoubleTapSignal: MutableSharedFlow<Long> = MutableSharedFlow(
        replay = 0,
        extraBufferCapacity = 1,
    )
    /**
     * With replay 0, a double-tap emitted while no screen is collecting is dropped, because
     * SharedFlow uses its buffer only when there are subscribers. The extra buffer slot lets
     * tryEmit succeed while a collector is still handling the previous tap. This differs from
     * verlaufRefreshSignal, where replay 1 hands the last value to a collector that subscribes
     * later.
     */
    val scanTabDoubleTapSignal: MutableSharedFlow<Long> = MutableSharedFlow(
        replay = 0,
        extraBufferCapacity = 1,
    )
    /**
     * Same delivery rules as scanTabDoubleTapSignal: a tap is delivered only to screens collecting
     * at the moment it is emitted.
     */
    val settingsTabDoubleTapSignal: MutableSharedFlow<Long> = MutableSharedFlow(
        replay = 0,
        extraBufferCapacity = 1,
    )

    /**
     * App-weiter Tab-Öffner. Wert == NavRoute string.
     * replay 1, damit ein später startender Collector den Wert noch erhält.
     */
    val openTabSignal: MutableSharedFlow<String> = MutableSharedFlow(
        replay = 1,
        extraBufferCapacity = 1,
    )

    // ─── Repositories ───────────────────────────────────────────────────

    val settingsRepository: SettingsRepository by lazy {
        SettingsRepository(settingsStore)
    }

    /** Health Connect facade. */
    val healthConnectService: HealthConnectService by lazy {
        HealthConnectService(appContext, logRepository)
    }

    /** Nightscout-Sync. */
    val nightscoutRepository: NightscoutRepository by lazy {
        // Needs three DAOs, so reading this property also opens the database. It receives both the
        // Nightscout API and the proxy API.
        NightscoutRepository(
            settingsStore = settingsStore,
            api = ApiClient.nightscoutApi,
            mealDao = database.mealDao(),
            tombstoneDao = database.nsTombstoneDao(),
            seriesCacheDao = database.seriesCacheDao(),
            logRepository = logRepository,
            proxyApi = proxyApi,
        )
    }

    /** Foto-Upload. */
    val photoRepository: PhotoRepository by lazy {
        // ApiClient.carbCamProxyApi is the same object that proxyApi resolves to, because proxyApi
        // is only a lazy alias for it.
        PhotoRepository(
            context = appContext,
            settingsStore = settingsStore,
            proxyApi = ApiClient.carbCamProxyApi,
            photoDao = database.photoDao(),
            logRepository = logRepository,
        )
    }

    /** Backup-Export / -Restore. */
    val backupRepository: BackupRepository by lazy {
        // Receives the database object as well as its meal and photo DAOs, which gives it
        // whole-database access alongside the two tables.
        BackupRepository(database, database.mealDao(), database.photoDao(), settingsStore)
    }

    val preUploadRepository: PreUploadRepository by lazy {
        PreUploadRepository(appContext, ApiClient.carbCamProxyApi, settingsStore, logRepository)
    }

    val analyzeRepository: AnalyzeRepository by lazy {
        // Declaration order does not matter here because the arguments are lazy:
        // subscriptionRepository and aiModelsRepository are declared further down but are built on
        // demand at this point. aiModelsRepository is the same instance that
        // subscriptionRepository receives.
        AnalyzeRepository(appContext, settingsStore, ApiClient.carbCamProxyApi, logRepository, subscriptionRepository, usageHistoryStore, aiModelsRepository)
    }

    /** Feedback-Nachrichten zwischen App und Server. */
    val feedbackRepository: FeedbackRepository by lazy {
        // Pairs the proxy API with the local feedback table, so reading this property also opens
        // the database.
        FeedbackRepository(settingsStore, ApiClient.carbCamProxyApi, database.feedbackDao(), logRepository)
    }

    /** Update-Info vom Server. */
    val updateRepository: UpdateRepository by lazy {
        UpdateRepository(appContext, ApiClient.carbCamProxyApi, logRepository)
    }

    /** App-weite Broadcast-Nachrichten. */
    val broadcastRepository: BroadcastRepository by lazy {
        // Gets the shared toastBus, so broadcast messages reach the same toast stream that
        // billingManager uses.
        BroadcastRepository(appContext, logRepository, toastBus)
    }

    /** Cache für Cluster-Hinweise. */
    val clusterHintCache: ClusterHintCache by lazy { ClusterHintCache(appContext) }

    /** Verfügbare KI-Modelle. */
    val aiModelsRepository: AiModelsRepository by lazy {
        AiModelsRepository(appContext)
    }

    /** Barcode-Lookup über OpenFoodFacts und USDA. */
    val barcodeRepository: BarcodeRepository by lazy {
        // Gets two separate food APIs from ApiClient and none of the app's own storage.
        BarcodeRepository(ApiClient.openFoodFactsApi, ApiClient.usdaFoodApi, logRepository)
    }

    /** Abo-Status. */
    val subscriptionRepository: SubscriptionRepository by lazy {
        // Shares aiModelsRepository with analyzeRepository, so both see the same model list.
        SubscriptionRepository(settingsStore, ApiClient.carbCamProxyApi, logRepository, aiModelsRepository)
    }

    /** Referral-Codes. */
    val referralRepository: ReferralRepository by lazy {
        ReferralRepository(settingsStore, ApiClient.carbCamProxyApi, logRepository)
    }

    /** Google Play Billing — Backend-Client. */
    val billingBackendClient: BillingBackendClient by lazy {
        // Inside this container, only billingManager takes this client.
        BillingBackendClient(ApiClient.carbCamProxyApi, logRepository)
    }
    /**
     * connect() runs inside the lazy initializer. It therefore runs once per container, at the
     * first read of billingManager, and not at app start.
     */
    val billingManager: BillingManager by lazy {
        // installIdProvider is a suspending lambda that takes the first value of
        // settingsStore.data each time it is invoked, so it reflects the current settings.
        // onPurchaseVerified refreshes the subscription status, waits 3000 ms and refreshes again.
        // Each refresh is wrapped in runCatching, so a failing first call still lets the delay and
        // the second attempt run.
        BillingManager(
            context = appContext,
            backendClient = billingBackendClient,
            log = logRepository,
            installIdProvider = { InstallId.fromSettings(settingsStore.data.first()) },
            packageName = appContext.packageName,
            // Abo-Status vom Server holen und nach 3 s noch einmal.
            onPurchaseVerified = {
                runCatching { subscriptionRepository.refreshStatus() }
                delay(3000L)
                runCatching { subscriptionRepository.refreshStatus() }
            },
            toastBus = toastBus,
        ).also { it.connect() }
    }
}
