/*
 * Exposes the app's translated UI texts to Compose by forwarding every lookup to SharedI18n, and
 * adds one piece of state of its own: a snapshot state that mirrors the selected language. Writing
 * lang stores the value in SharedI18n first and then in that state. A Composable that read
 * langObserved is then invalidated, and on recomposition its getter reads return texts in the new
 * language. All other members are computed getters or plain functions without backing fields, so
 * each call does a fresh SharedI18n lookup and no text is cached here. A few getters reuse another
 * key under a second name, four referral lookups pass a fixed number, and five health texts fill a
 * placeholder before returning.
 */
package de.be10.carbcam.util

import androidx.compose.runtime.mutableStateOf
import de.be10.carbcam.shared.util.SharedI18n

// Compose-State-Observed Wrapper um shared's SharedI18n.
// Die Sprachwahl bleibt über einen `mutableStateOf` für Compose beobachtbar,
// die eigentliche Lookup-Logik liegt in shared.
object I18n {

    // Compose-Recompose-Trigger. Dieser mutableState wird beim Sprach-Wechsel
    // auf die neue Sprache gesetzt; Composables, die ihn lesen, recomposen dann
    // und ziehen die neue Sprache via SharedI18n-Lookup nach.
    private val langObservedState = mutableStateOf(SharedI18n.lang)

    /**
     * Reading goes straight to SharedI18n.lang, not to the observed state. A Composable that reads
     * only lang therefore records no dependency and does not recompose when the language changes;
     * it must read langObserved for that. Language changes have to go through this setter.
     * Assigning SharedI18n.lang directly changes what the lookups return but leaves langObserved
     * on the old value. Screens that are already composed then keep the previous language until
     * something else recomposes them.
     */
    var lang: String
        get() = SharedI18n.lang
        set(value) {
            // SharedI18n is written before the Compose state. By the time the state change is
            // observed and readers recompose, the text getters they call already resolve against
            // the new language. Each call writes SharedI18n.lang, even when the value is
            // unchanged.
            SharedI18n.lang = value
            // The state receives the argument as passed, not a value read back from SharedI18n.
            // mutableStateOf uses structural equality by default. Assigning the language it
            // already holds, for example "de" while it holds "de", leaves the state untouched and
            // triggers no recomposition. A different string invalidates every composition that
            // read langObserved.
            langObservedState.value = value
        }

    /**
     * Compose-State der bei jedem Sprach-Wechsel neue Recompositions triggert.
     * In Composables `langObserved` zusätzlich zum Direkt-Lookup lesen,
     * damit sie bei einem Sprach-Wechsel neu zusammengesetzt werden.
     */
    val langObserved: String
        get() = langObservedState.value

    /**
     * The bgUnits setting is exposed under a different name from the shared property it wraps,
     * units. Unlike lang, neither the getter nor the setter touches Compose state, so changing the
     * units does not by itself recompose anything. Screens show the new value only when they
     * recompose for some other reason, such as a write to langObserved.
     */
    var bgUnits: String
        get() = SharedI18n.units
        set(value) {
            // The value goes to SharedI18n without any check in this wrapper, so an unexpected
            // string reaches the shared layer unchanged.
            SharedI18n.units = value
        }

    /**
     * This getter is re-evaluated on each access and adds no sorting or filtering of its own. The
     * meaning and order of the pair components are whatever SharedI18n.available provides.
     */
    val available: List<Pair<String, String>> get() = SharedI18n.available
    /**
     * The element type is SharedI18n's own LanguageOption, so code using this member depends
     * directly on the shared type. The sort order comes from SharedI18n. A caller that stores the
     * returned list keeps that result, while later reads ask SharedI18n again.
     */
    val availableLanguagesSorted: List<SharedI18n.LanguageOption> get() = SharedI18n.availableLanguagesSorted

    /**
     * From here on every text is a getter written with get(), not a property with an initializer.
     * This rule keeps language switching working. Writing val scan = SharedI18n.scan would
     * evaluate once, when I18n is first touched, and freeze the text in whatever language was
     * active then. New keys must copy the get() form.
     */
    val scan: String get() = SharedI18n.scan
    /**
     * The same shared key is read again further down under the name navVerlauf. Editing this one
     * translation therefore changes both names together.
     */
    val verlauf: String get() = SharedI18n.verlauf
    val feedback: String get() = SharedI18n.feedback
    /**
     * navSettings near the end reads this same shared key, so the two names cannot show different
     * texts.
     */
    val settings: String get() = SharedI18n.settings
    val verlaufTitle: String get() = SharedI18n.verlaufTitle
    val today: String get() = SharedI18n.today
    val yesterday: String get() = SharedI18n.yesterday
    val searchHint: String get() = SharedI18n.searchHint
    val search: String get() = SharedI18n.search
    val noMeals: String get() = SharedI18n.noMeals
    val similar: String get() = SharedI18n.similar
    val similarMealsFull: String get() = SharedI18n.similarMealsFull
    val similarSearchHint: String get() = SharedI18n.similarSearchHint
    val similarScoreLabel: String get() = SharedI18n.similarScoreLabel
    val similarNoResults: String get() = SharedI18n.similarNoResults
    val compare: String get() = SharedI18n.compare
    val showInList: String get() = SharedI18n.showInList
    val dataDescription: String get() = SharedI18n.dataDescription
    val claudeAnalyze: String get() = SharedI18n.claudeAnalyze
    val scanTitle: String get() = SharedI18n.scanTitle
    val takePhoto: String get() = SharedI18n.takePhoto
    val fromGallery: String get() = SharedI18n.fromGallery
    /**
     * noFoodDetected and noFoodsDetected, further down, are separate shared keys with separate
     * getters. Neither is mapped onto the other here, so each screen must use the name it means.
     */
    val noFoodDetected: String get() = SharedI18n.noFoodDetected
    val recognizedFoods: String get() = SharedI18n.recognizedFoods
    val addFood: String get() = SharedI18n.addFood
    val yourEstimate: String get() = SharedI18n.yourEstimate
    /**
     * save, saveShort and the later saveLocal are independent lookups. This wrapper adds no suffix
     * and does no shortening, so any difference between them comes only from the shared
     * translations.
     */
    val save: String get() = SharedI18n.save
    val saveShort: String get() = SharedI18n.saveShort
    val mealNoteHint: String get() = SharedI18n.mealNoteHint
    val mealNoteSaved: String get() = SharedI18n.mealNoteSaved
    val mealNoteSection: String get() = SharedI18n.mealNoteSection
    val refCountLabel: String get() = SharedI18n.refCountLabel
    val refMarkerTitle: String get() = SharedI18n.refMarkerTitle
    val refMarkerHint: String get() = SharedI18n.refMarkerHint
    val refMarkerRemove: String get() = SharedI18n.refMarkerRemove
    val scanHintPlaceholder: String get() = SharedI18n.scanHintPlaceholder
    val scanHintPinLabel: String get() = SharedI18n.scanHintPinLabel
    val scanHintPinnedToast: String get() = SharedI18n.scanHintPinnedToast
    val scanHintUnpinnedToast: String get() = SharedI18n.scanHintUnpinnedToast
    val scanVoiceLabel: String get() = SharedI18n.scanVoiceLabel
    val scanVoiceListening: String get() = SharedI18n.scanVoiceListening
    val scanVoiceUnavailable: String get() = SharedI18n.scanVoiceUnavailable
    val scanVoicePermission: String get() = SharedI18n.scanVoicePermission
    val statsComputing: String get() = SharedI18n.statsComputing
    val logViewerNoEntries: String get() = SharedI18n.logViewerNoEntries
    val sourceAtwaterDescription: String get() = SharedI18n.sourceAtwaterDescription
    val aapsOpenWizard: String get() = SharedI18n.aapsOpenWizard
    val aapsNotInstalled: String get() = SharedI18n.aapsNotInstalled
    val aapsSectionLabel: String get() = SharedI18n.aapsSectionLabel
    val aapsPackageLabel: String get() = SharedI18n.aapsPackageLabel
    val aapsPackageAuto: String get() = SharedI18n.aapsPackageAuto
    val aapsPatchRequiredHint: String get() = SharedI18n.aapsPatchRequiredHint
    val aapsPatchGuideLink: String get() = SharedI18n.aapsPatchGuideLink
    val saveLocal: String get() = SharedI18n.saveLocal
    val saving: String get() = SharedI18n.saving
    val saved: String get() = SharedI18n.saved
    val savedOfflineRetry: String get() = SharedI18n.savedOfflineRetry
    val showInVerlauf: String get() = SharedI18n.showInVerlauf
    val bgGraph: String get() = SharedI18n.bgGraph
    val newPhoto: String get() = SharedI18n.newPhoto
    val camera: String get() = SharedI18n.camera
    val gallery: String get() = SharedI18n.gallery
    val discard: String get() = SharedI18n.discard
    /**
     * cancel, cropCancel and quotaBlockCancel are read from three different keys. Changing the
     * wording for one dialog therefore leaves the other two as they are.
     */
    val cancel: String get() = SharedI18n.cancel
    val rescan: String get() = SharedI18n.rescan
    val aiDisclaimer: String get() = SharedI18n.aiDisclaimer
    val portionLabel: String get() = SharedI18n.portionLabel
    val carbsLabel: String get() = SharedI18n.carbsLabel
    val carbsShort: String get() = SharedI18n.carbsShort
    val settingsTitle: String get() = SharedI18n.settingsTitle
    val nightscout: String get() = SharedI18n.nightscout
    val appearance: String get() = SharedI18n.appearance
    val nsConnection: String get() = SharedI18n.nsConnection
    /**
     * nsApiV1 and nsApiV3 are fixed labels. This object keeps no record of which API version is
     * selected; it only returns the texts.
     */
    val nsApiVersion: String get() = SharedI18n.nsApiVersion
    val nsApiV1: String get() = SharedI18n.nsApiV1
    val nsApiV3: String get() = SharedI18n.nsApiV3
    val nsApiVersionHint: String get() = SharedI18n.nsApiVersionHint
    val nsAccessToken: String get() = SharedI18n.nsAccessToken
    val nsAccessTokenHint: String get() = SharedI18n.nsAccessTokenHint
    val languageLabel: String get() = SharedI18n.languageLabel
    val resultDesignLabel: String get() = SharedI18n.resultDesignLabel
    val resultDesignHint: String get() = SharedI18n.resultDesignHint
    val resultDesignClassic: String get() = SharedI18n.resultDesignClassic
    val resultDesignCards: String get() = SharedI18n.resultDesignCards
    val resultTotalLabel: String get() = SharedI18n.resultTotalLabel
    val resultIngredientsLabel: String get() = SharedI18n.resultIngredientsLabel
    val resultNutrientsLabel: String get() = SharedI18n.resultNutrientsLabel
    /**
     * These nutrient labels carry no value. The variants that take numbers, such as
     * tooltipKcal(value) and fatTotalTooltip(g), are separate functions further down that pass the
     * number to SharedI18n, which builds the whole text.
     */
    val nutrientKcal: String get() = SharedI18n.nutrientKcal
    val nutrientFat: String get() = SharedI18n.nutrientFat
    val nutrientProtein: String get() = SharedI18n.nutrientProtein
    val displayLabel: String get() = SharedI18n.displayLabel
    val versionLabel: String get() = SharedI18n.versionLabel
    val testConnection: String get() = SharedI18n.testConnection
    val baseline: String get() = SharedI18n.baseline
    val rise: String get() = SharedI18n.rise
    val peakTime: String get() = SharedI18n.peakTime
    val peak: String get() = SharedI18n.peak
    val endValue: String get() = SharedI18n.endValue
    val bgStatsTreatments: String get() = SharedI18n.bgStatsTreatments
    /**
     * The five meal-time labels are plain texts. No mapping from a clock time to one of these
     * labels happens in this file.
     */
    val breakfast: String get() = SharedI18n.breakfast
    val lunch: String get() = SharedI18n.lunch
    val afternoon: String get() = SharedI18n.afternoon
    val dinner: String get() = SharedI18n.dinner
    val night: String get() = SharedI18n.night
    val back: String get() = SharedI18n.back
    val close: String get() = SharedI18n.close
    val readAloud: String get() = SharedI18n.readAloud
    val ok: String get() = SharedI18n.ok
    /**
     * nsDeleteMealsAction reads this key a second time under another name, so that action shows
     * exactly this text in any language.
     */
    val delete: String get() = SharedI18n.delete
    val edit: String get() = SharedI18n.edit
    val understood: String get() = SharedI18n.understood
    val copyToClipboard: String get() = SharedI18n.copyToClipboard
    val sendByMail: String get() = SharedI18n.sendByMail
    val analyze: String get() = SharedI18n.analyze
    val analyzing: String get() = SharedI18n.analyzing
    val sendToApp: String get() = SharedI18n.sendToApp
    /**
     * share, declared later, reads this same key, so share and shareShort always return identical
     * strings.
     */
    val shareShort: String get() = SharedI18n.shareShort
    val selectLabel: String get() = SharedI18n.selectLabel
    val locationSaveAnyway: String get() = SharedI18n.locationSaveAnyway
    val editMode: String get() = SharedI18n.editMode
    val changesDetected: String get() = SharedI18n.changesDetected
    val tapToReanalyze: String get() = SharedI18n.tapToReanalyze
    val photoTip: String get() = SharedI18n.photoTip
    val nutritionTableHint: String get() = SharedI18n.nutritionTableHint
    val noFoodsDetected: String get() = SharedI18n.noFoodsDetected
    val feedbackTitle: String get() = SharedI18n.feedbackTitle
    val feedbackReportTitle: String get() = SharedI18n.feedbackReportTitle
    val feedbackSent: String get() = SharedI18n.feedbackSent
    val feedbackDescPrompt: String get() = SharedI18n.feedbackDescPrompt
    val feedbackEmailLabel: String get() = SharedI18n.feedbackEmailLabel
    val feedbackFooter: String get() = SharedI18n.feedbackFooter
    val feedbackSendButton: String get() = SharedI18n.feedbackSendButton
    val myFeedbacks: String get() = SharedI18n.myFeedbacks
    val reportError: String get() = SharedI18n.reportError
    val backToOverview: String get() = SharedI18n.backToOverview
    val send: String get() = SharedI18n.send
    val sendWithPhoto: String get() = SharedI18n.sendWithPhoto
    val sendWithoutPhoto: String get() = SharedI18n.sendWithoutPhoto
    val update: String get() = SharedI18n.update
    val scanFirstHint: String get() = SharedI18n.scanFirstHint
    val deleteFeedbackConfirm: String get() = SharedI18n.deleteFeedbackConfirm
    val feedbackWriteNew: String get() = SharedI18n.feedbackWriteNew
    val feedbackMealHint: String get() = SharedI18n.feedbackMealHint
    val feedbackNoneYet: String get() = SharedI18n.feedbackNoneYet
    val feedbackGeneralTitle: String get() = SharedI18n.feedbackGeneralTitle
    val feedbackGeneralDesc: String get() = SharedI18n.feedbackGeneralDesc
    val feedbackFoodCheck: String get() = SharedI18n.feedbackFoodCheck
    val feedbackNotePlaceholderMeal: String get() = SharedI18n.feedbackNotePlaceholderMeal
    val feedbackNotePlaceholderGeneral: String get() = SharedI18n.feedbackNotePlaceholderGeneral
    val feedbackReplyEmail: String get() = SharedI18n.feedbackReplyEmail
    val feedbackPhotoToggle: String get() = SharedI18n.feedbackPhotoToggle
    val feedbackAttachPhoto: String get() = SharedI18n.feedbackAttachPhoto
    val feedbackPhotoRemove: String get() = SharedI18n.feedbackPhotoRemove
    val feedbackPhotoToggleHint: String get() = SharedI18n.feedbackPhotoToggleHint
    val feedbackDebugLog: String get() = SharedI18n.feedbackDebugLog
    val feedbackDebugLogHint: String get() = SharedI18n.feedbackDebugLogHint
    val feedbackConversation: String get() = SharedI18n.feedbackConversation
    val feedbackNoMessages: String get() = SharedI18n.feedbackNoMessages
    val feedbackReplyPlaceholder: String get() = SharedI18n.feedbackReplyPlaceholder
    val feedbackReplySend: String get() = SharedI18n.feedbackReplySend
    val feedbackNotFoundOnServer: String get() = SharedI18n.feedbackNotFoundOnServer
    val inclTenbeAddon: String get() = SharedI18n.inclTenbeAddon
    /**
     * This is the first text with parameters. It is a plain function rather than a getter because
     * the result depends on its arguments. used and limit are forwarded unchanged, in this order,
     * with no range check. A call such as tenbeAddonUsage(12, 10) reaches SharedI18n as it is,
     * even though the first value is larger. Like the getters, it reads the current language at
     * call time.
     */
    fun tenbeAddonUsage(used: Int, limit: Int): String = SharedI18n.tenbeAddonUsage(used, limit)
    val feedbackStatusSolved: String get() = SharedI18n.feedbackStatusSolved
    val feedbackStatusOpen: String get() = SharedI18n.feedbackStatusOpen
    val feedbackStatusUpdated: String get() = SharedI18n.feedbackStatusUpdated
    val feedbackStatusRejected: String get() = SharedI18n.feedbackStatusRejected
    val feedbackStatusPending: String get() = SharedI18n.feedbackStatusPending
    val feedbackHistoryHint: String get() = SharedI18n.feedbackHistoryHint
    val selectLocation: String get() = SharedI18n.selectLocation
    val searchLocationPlaceholder: String get() = SharedI18n.searchLocationPlaceholder
    val dragMapHint: String get() = SharedI18n.dragMapHint
    val loadingAddress: String get() = SharedI18n.loadingAddress
    val dragToSelect: String get() = SharedI18n.dragToSelect
    val apply: String get() = SharedI18n.apply
    val sending: String get() = SharedI18n.sending
    val serverError: String get() = SharedI18n.serverError
    /**
     * savedShort, near the end, is a second name for this key, so both return the same text.
     */
    val toastSaved: String get() = SharedI18n.toastSaved
    val toastFailed: String get() = SharedI18n.toastFailed
    val toastCopied: String get() = SharedI18n.toastCopied
    val loading: String get() = SharedI18n.loading
    val analysisFailed: String get() = SharedI18n.analysisFailed
    val tryAgain: String get() = SharedI18n.tryAgain
    val editInScan: String get() = SharedI18n.editInScan
    val sendFeedback: String get() = SharedI18n.sendFeedback
    val deleteMeal: String get() = SharedI18n.deleteMeal
    val selected: String get() = SharedI18n.selected
    val claudeAnalyzing: String get() = SharedI18n.claudeAnalyzing
    val refreshStatus: String get() = SharedI18n.refreshStatus
    /**
     * This is one of four parallel confidence sets; the others are confidenceHigh…, confLabelSure…
     * and confLevelSure…. Each set reads its own shared keys, and none is derived from another
     * here. Rewording one badge style leaves the other three unchanged.
     */
    val confHigh: String get() = SharedI18n.confHigh
    val confMedium: String get() = SharedI18n.confMedium
    val confLow: String get() = SharedI18n.confLow
    /**
     * skip, near the end, reads this same key under a shorter name.
     */
    val onboardingSkip: String get() = SharedI18n.onboardingSkip
    val onboardingNext: String get() = SharedI18n.onboardingNext
    val onboardingBack: String get() = SharedI18n.onboardingBack
    val onboardingGo: String get() = SharedI18n.onboardingGo
    val onboardingDone: String get() = SharedI18n.onboardingDone
    val onboardingWelcome: String get() = SharedI18n.onboardingWelcome
    val onboardingWelcomeDesc: String get() = SharedI18n.onboardingWelcomeDesc
    val onboardingHowWorks: String get() = SharedI18n.onboardingHowWorks
    val onboardingNsTitle: String get() = SharedI18n.onboardingNsTitle
    val onboardingNsDesc: String get() = SharedI18n.onboardingNsDesc
    val onboardingScanVerlaufTitle: String get() = SharedI18n.onboardingScanVerlaufTitle
    val onboardingEnd: String get() = SharedI18n.onboardingEnd
    val betaTitle: String get() = SharedI18n.betaTitle
    val betaBody: String get() = SharedI18n.betaBody
    val betaAccept: String get() = SharedI18n.betaAccept
    val correctionDeeperLook: String get() = SharedI18n.correctionDeeperLook
    val bgCompare: String get() = SharedI18n.bgCompare
    val overlay: String get() = SharedI18n.overlay
    val clockMode: String get() = SharedI18n.clockMode
    val compareGraphs: String get() = SharedI18n.compareGraphs
    val jumpShow: String get() = SharedI18n.jumpShow
    val aiProvider: String get() = SharedI18n.aiProvider
    val aiProviderLabel: String get() = SharedI18n.aiProviderLabel
    val modelSubscriptionRequired: String get() = SharedI18n.modelSubscriptionRequired
    val subscriptionPayment: String get() = SharedI18n.subscriptionPayment
    val subscriptionTrialScanCap: String get() = SharedI18n.subscriptionTrialScanCap
    val subscriptionPaymentsNotAvailable: String get() = SharedI18n.subscriptionPaymentsNotAvailable
    val subscriptionPaymentsHint: String get() = SharedI18n.subscriptionPaymentsHint
    val retry: String get() = SharedI18n.retry
    val purchaseAlreadySubscribed: String get() = SharedI18n.purchaseAlreadySubscribed
    /**
     * The result code is forwarded as a raw Int. This wrapper does no mapping from code to reason.
     */
    fun purchaseFailedWithCode(code: Int): String = SharedI18n.purchaseFailedWithCode(code)
    val purchasePendingApproval: String get() = SharedI18n.purchasePendingApproval
    /**
     * detail passes through untouched; the wrapper neither trims nor shortens it. A long message
     * given by the caller therefore reaches SharedI18n in full.
     */
    fun storeError(detail: String): String = SharedI18n.storeError(detail)
    val dataUpdate: String get() = SharedI18n.dataUpdate
    val dataPrivacy: String get() = SharedI18n.dataPrivacy
    val legalLabel: String get() = SharedI18n.legalLabel
    val notConfigured: String get() = SharedI18n.notConfigured
    val localOnly: String get() = SharedI18n.localOnly
    val detailsManagement: String get() = SharedI18n.detailsManagement
    val checkForUpdates: String get() = SharedI18n.checkForUpdates
    val exportMealsCSV: String get() = SharedI18n.exportMealsCSV
    val deleteOldPhotos: String get() = SharedI18n.deleteOldPhotos
    val doctorChangeTitle: String get() = SharedI18n.doctorChangeTitle
    val doctorChangeImproved: String get() = SharedI18n.doctorChangeImproved
    val doctorChangeWorsened: String get() = SharedI18n.doctorChangeWorsened
    val doctorChangeMixed: String get() = SharedI18n.doctorChangeMixed
    /**
     * Argument order matters: before comes first and after second, matched positionally to
     * SharedI18n.doctorChangePeak. Both are Int, so swapping them at a call site still compiles
     * but reverses the reported change. With (180, 150) the shared builder receives 180 as before
     * and 150 as after.
     */
    fun doctorChangePeak(before: Int, after: Int): String = SharedI18n.doctorChangePeak(before, after)
    val clusterPatternTitle: String get() = SharedI18n.clusterPatternTitle
    val clusterPatternSectionTitle: String get() = SharedI18n.clusterPatternSectionTitle
    val clusterPatternSectionHint: String get() = SharedI18n.clusterPatternSectionHint
    val clusterPatternSectionTip: String get() = SharedI18n.clusterPatternSectionTip
    /**
     * Three arguments are forwarded by position. cluster and peakFormatted are both String, so
     * mixing them up compiles without complaint. peakFormatted must arrive already formatted,
     * because no number formatting happens here. The same string pair, in the same order, appears
     * again in clusterPatternScanHint.
     */
    fun clusterPatternHint(cluster: String, peakFormatted: String, count: Int): String =
        SharedI18n.clusterPatternHint(cluster, peakFormatted, count)
    fun clusterPatternRowDetail(peakFormatted: String): String =
        SharedI18n.clusterPatternRowDetail(peakFormatted)
    /**
     * The count goes through as an Int. Zero and negative values are passed on unchanged, with no
     * special case in this wrapper.
     */
    fun clusterPatternCountBadge(count: Int): String = SharedI18n.clusterPatternCountBadge(count)
    fun clusterPatternScanHint(cluster: String, peakFormatted: String): String =
        SharedI18n.clusterPatternScanHint(cluster, peakFormatted)
    val backupSection: String get() = SharedI18n.backupSection
    val backupHint: String get() = SharedI18n.backupHint
    val backupCreate: String get() = SharedI18n.backupCreate
    val backupRestore: String get() = SharedI18n.backupRestore
    /**
     * backupCreated and backupRestored take the same (meals, photos) pair, both forwarded as
     * given. A backup with 40 meals and 0 photos still produces a message, with the zero passed
     * into the shared builder.
     */
    fun backupCreated(meals: Int, photos: Int): String = SharedI18n.backupCreated(meals, photos)
    fun backupRestored(meals: Int, photos: Int): String = SharedI18n.backupRestored(meals, photos)
    val backupRestoreTitle: String get() = SharedI18n.backupRestoreTitle
    val backupRestoreMode: String get() = SharedI18n.backupRestoreMode
    val backupAppend: String get() = SharedI18n.backupAppend
    val backupReplace: String get() = SharedI18n.backupReplace
    val backupIncludeSensitive: String get() = SharedI18n.backupIncludeSensitive
    /**
     * backupFailed and backupRestoreFailed are separate builders that both receive the caller's
     * detail string unchanged. Which one a screen calls decides whether the failure is reported as
     * a create or a restore failure.
     */
    fun backupFailed(detail: String): String = SharedI18n.backupFailed(detail)
    fun backupRestoreFailed(detail: String): String = SharedI18n.backupRestoreFailed(detail)
    val deletePhotosConfirm: String get() = SharedI18n.deletePhotosConfirm
    val savePhotosToGallery: String get() = SharedI18n.savePhotosToGallery
    val gallerySaveFailed: String get() = SharedI18n.gallerySaveFailed
    val cameraAppMissing: String get() = SharedI18n.cameraAppMissing
    val cameraCaptureFailed: String get() = SharedI18n.cameraCaptureFailed
    val logLastCrash: String get() = SharedI18n.logLastCrash
    val byokKeyRequiredTitle: String get() = SharedI18n.byokKeyRequiredTitle
    /**
     * providerLabel is inserted by SharedI18n as the caller supplies it. A caller that passes an
     * untranslated identifier will see that identifier in the message.
     */
    fun byokKeyRequiredMessage(providerLabel: String): String = SharedI18n.byokKeyRequiredMessage(providerLabel)
    val byokKeyRequiredEnterKey: String get() = SharedI18n.byokKeyRequiredEnterKey
    val byokKeyRequiredSwitchProvider: String get() = SharedI18n.byokKeyRequiredSwitchProvider
    val referralTitle: String get() = SharedI18n.referralTitle
    val referralYourCode: String get() = SharedI18n.referralYourCode
    /**
     * The 50 is a hard-coded argument, repeated in referralShareText, referralClaimHint and
     * referralClaimSuccessMessage below. The four texts agree only while the four literals stay
     * equal, so changing the value means editing all four places. Because these are getters, the
     * language still follows lang even though the argument is fixed.
     */
    val referralExplainer: String get() = SharedI18n.referralExplainer(50)
    val referralShareButton: String get() = SharedI18n.referralShareButton
    val referralCopyButton: String get() = SharedI18n.referralCopyButton
    val referralCopiedToast: String get() = SharedI18n.referralCopiedToast
    /**
     * The fixed 50 is added as a third argument after code and link. Callers supply only the two
     * strings and cannot choose the number.
     */
    fun referralShareText(code: String, link: String): String =
        SharedI18n.referralShareText(code, link, 50)
    val referralClaimTitle: String get() = SharedI18n.referralClaimTitle
    /**
     * This is the third of the four places that pass 50; it must stay in step with
     * referralExplainer and referralShareText.
     */
    val referralClaimHint: String get() = SharedI18n.referralClaimHint(50)
    val referralClaimPlaceholder: String get() = SharedI18n.referralClaimPlaceholder
    val referralClaimSubmit: String get() = SharedI18n.referralClaimSubmit
    val referralClaimSuccessTitle: String get() = SharedI18n.referralClaimSuccessTitle
    /**
     * This is written as a property although it wraps a builder call, so callers read it like
     * static text. The builder is called again, with the fixed 50, on every read.
     */
    val referralClaimSuccessMessage: String get() = SharedI18n.referralClaimSuccessMessage(50)
    val referralClaimAlreadyPending: String get() = SharedI18n.referralClaimAlreadyPending
    val referralClaimAlreadyActivated: String get() = SharedI18n.referralClaimAlreadyActivated
    val referralClaimInvalidCode: String get() = SharedI18n.referralClaimInvalidCode
    val referralClaimSelfReferral: String get() = SharedI18n.referralClaimSelfReferral
    val referralClaimAlreadyClaimedOther: String get() = SharedI18n.referralClaimAlreadyClaimedOther
    val referralClaimGenericError: String get() = SharedI18n.referralClaimGenericError
    val referralCodeLoadError: String get() = SharedI18n.referralCodeLoadError
    /**
     * count and earnedCredits are two Ints passed by position. Swapping them compiles, but
     * SharedI18n would then receive them in the wrong roles.
     */
    fun referralStatusActivated(count: Int, earnedCredits: Int): String =
        SharedI18n.referralStatusActivated(count, earnedCredits)
    val kiTotal: String get() = SharedI18n.kiTotal
    val reanalyze: String get() = SharedI18n.reanalyze
    val reanalyzeShort: String get() = SharedI18n.reanalyzeShort
    val barcodeDetected: String get() = SharedI18n.barcodeDetected
    val analyzePhoto: String get() = SharedI18n.analyzePhoto
    val barcodeUse: String get() = SharedI18n.barcodeUse
    val multipleDishes: String get() = SharedI18n.multipleDishes
    val analyzeAll: String get() = SharedI18n.analyzeAll
    val mainDishOnly: String get() = SharedI18n.mainDishOnly
    val packaged: String get() = SharedI18n.packaged
    val addSecondPhoto: String get() = SharedI18n.addSecondPhoto
    /**
     * addSecondPhoto is its own key, and addNthPhoto is the general builder. Nothing here routes a
     * 2 to addSecondPhoto, so addNthPhoto(2) returns whatever SharedI18n.addNthPhoto builds for
     * that number.
     */
    fun addNthPhoto(n: Int): String = SharedI18n.addNthPhoto(n)
    val manageSubscription: String get() = SharedI18n.manageSubscription
    val subscribe: String get() = SharedI18n.subscribe
    val changeSubscription: String get() = SharedI18n.changeSubscription
    val analysesPerMonth: String get() = SharedI18n.analysesPerMonth
    val currentPlan: String get() = SharedI18n.currentPlan
    val usageHistory: String get() = SharedI18n.usageHistory
    val purchaseHistory: String get() = SharedI18n.purchaseHistory
    val accountBlocked: String get() = SharedI18n.accountBlocked
    val paidUntil: String get() = SharedI18n.paidUntil
    val quotaRenews: String get() = SharedI18n.quotaRenews
    val runningUntil: String get() = SharedI18n.runningUntil
    val trialUntil: String get() = SharedI18n.trialUntil
    val subCreated: String get() = SharedI18n.subCreated
    val subCancelled: String get() = SharedI18n.subCancelled
    val subRenewed: String get() = SharedI18n.subRenewed
    val subTrialStart: String get() = SharedI18n.subTrialStart
    val subPackChange: String get() = SharedI18n.subPackChange
    val nsPendingTitle: String get() = SharedI18n.nsPendingTitle
    val nsPendingReason: String get() = SharedI18n.nsPendingReason
    val nsPendingHttpStatus: String get() = SharedI18n.nsPendingHttpStatus
    val nsPendingAttempts: String get() = SharedI18n.nsPendingAttempts
    val nsPendingLastTry: String get() = SharedI18n.nsPendingLastTry
    val nsPendingUnknownError: String get() = SharedI18n.nsPendingUnknownError
    /**
     * Both Ints are forwarded in order. There is no check that the first is not larger than max,
     * so (6, 5) reaches the shared builder as it is.
     */
    fun nsPendingAttemptsOf(n: Int, max: Int): String = SharedI18n.nsPendingAttemptsOf(n, max)
    val nsPendingExplain: String get() = SharedI18n.nsPendingExplain
    val nsPendingDiscard: String get() = SharedI18n.nsPendingDiscard
    val nsPendingRetry: String get() = SharedI18n.nsPendingRetry
    /**
     * This is the only Long parameter in the file. The value is forwarded without any unit
     * conversion, so the caller must supply the unit SharedI18n.relativeTimeAgo expects; the
     * parameter name says seconds.
     */
    fun relativeTimeAgo(seconds: Long): String = SharedI18n.relativeTimeAgo(seconds)
    val nsHttp401Reason: String get() = SharedI18n.nsHttp401Reason
    val nsHttp403Reason: String get() = SharedI18n.nsHttp403Reason
    val nsHttp404Reason: String get() = SharedI18n.nsHttp404Reason
    /**
     * Fixed getters cover 401, 403 and 404; this function takes the code for other responses.
     * Nothing in this file dispatches on the status code. Choosing among these members is up to
     * the caller, and any Int given here is forwarded, including values outside 500 to 599.
     */
    fun nsHttp5xxReason(code: Int): String = SharedI18n.nsHttp5xxReason(code)
    /**
     * packSize goes through unchanged; no rounding and no validation against available plans
     * happens here.
     */
    fun changePlanTo(packSize: Int): String = SharedI18n.changePlanTo(packSize)
    val upgradeHint: String get() = SharedI18n.upgradeHint
    val downgradeHint: String get() = SharedI18n.downgradeHint
    val trialUpgradeHint: String get() = SharedI18n.trialUpgradeHint
    val trialDowngradeHint: String get() = SharedI18n.trialDowngradeHint
    /**
     * This function and the four after it take only packSize and forward it unchanged. They differ
     * only in which shared builder they call, so the same pack number appears in toasts and labels
     * with each builder's own wording.
     */
    fun subscriptionActivatedToast(packSize: Int): String = SharedI18n.subscriptionActivatedToast(packSize)
    fun aboLabel(packSize: Int): String = SharedI18n.aboLabel(packSize)
    fun aboTrialStartLabel(packSize: Int): String = SharedI18n.aboTrialStartLabel(packSize)
    fun subscriptionChangedToast(packSize: Int): String = SharedI18n.subscriptionChangedToast(packSize)
    fun subscriptionSwitchScheduledToast(packSize: Int): String = SharedI18n.subscriptionSwitchScheduledToast(packSize)
    /**
     * otherStore is a String inserted as given. crossStoreActiveError and subManagedOnOtherStore,
     * two lines below, both depend on the caller to pass a displayable store name.
     */
    fun crossStoreActiveError(otherStore: String): String = SharedI18n.crossStoreActiveError(otherStore)
    val concurrentSubscriptionActiveError: String get() = SharedI18n.concurrentSubscriptionActiveError
    /**
     * The order is otherStore, then packSize. The types differ, so a swap would not compile here,
     * unlike the Int-only builders.
     */
    fun subManagedOnOtherStore(otherStore: String, packSize: Int): String =
        SharedI18n.subManagedOnOtherStore(otherStore, packSize)
    val changePlanConfirmTitle: String get() = SharedI18n.changePlanConfirmTitle
    /**
     * currentPack comes before newPack, positionally. Both are Int, so reversing them at a call
     * site compiles and reverses the described change. For example, (50, 100) describes a move
     * from 50 to 100.
     */
    fun changePlanConfirmMessage(currentPack: Int, newPack: Int): String =
        SharedI18n.changePlanConfirmMessage(currentPack, newPack)
    val activeSubscription: String get() = SharedI18n.activeSubscription
    val manageInStore: String get() = SharedI18n.manageInStore
    val manageInAppStore: String get() = SharedI18n.manageInAppStore
    val activeBadge: String get() = SharedI18n.activeBadge
    val noUpdateFound: String get() = SharedI18n.noUpdateFound
    val noMealsFound: String get() = SharedI18n.noMealsFound
    val cropTitle: String get() = SharedI18n.cropTitle
    val cropDone: String get() = SharedI18n.cropDone
    val cropCancel: String get() = SharedI18n.cropCancel
    val averaged: String get() = SharedI18n.averaged
    val comparison: String get() = SharedI18n.comparison
    val bProviderLoading: String get() = SharedI18n.bProviderLoading
    val fusionTooltip: String get() = SharedI18n.fusionTooltip
    val carbCalibration: String get() = SharedI18n.carbCalibration
    val calibrationGeminiHint: String get() = SharedI18n.calibrationGeminiHint
    val calibrationDefaultHint: String get() = SharedI18n.calibrationDefaultHint
    val sendToAppWithCarbs: String get() = SharedI18n.sendToAppWithCarbs
    val shareTitle: String get() = SharedI18n.shareTitle
    val systemShare: String get() = SharedI18n.systemShare
    val jumpToMeal: String get() = SharedI18n.jumpToMeal
    val abCompareToggle: String get() = SharedI18n.abCompareToggle
    val abCompareHint: String get() = SharedI18n.abCompareHint
    val appIsUpToDate: String get() = SharedI18n.appIsUpToDate
    val next: String get() = SharedI18n.next
    val photoTooDark: String get() = SharedI18n.photoTooDark
    val photoOverexposed: String get() = SharedI18n.photoOverexposed
    val photoBlurry: String get() = SharedI18n.photoBlurry
    val locationSection: String get() = SharedI18n.locationSection
    val locationEnabled: String get() = SharedI18n.locationEnabled
    val locationHint: String get() = SharedI18n.locationHint
    val sameLocation: String get() = SharedI18n.sameLocation
    val nearbyMeals: String get() = SharedI18n.nearbyMeals
    val imShare: String get() = SharedI18n.imShare
    val commentPlaceholder: String get() = SharedI18n.commentPlaceholder
    val sharing: String get() = SharedI18n.sharing
    val shareAndMarkShared: String get() = SharedI18n.shareAndMarkShared
    val bilderbuchTitle: String get() = SharedI18n.bilderbuchTitle
    val none: String get() = SharedI18n.none
    val all: String get() = SharedI18n.all
    /**
     * A second name for the shareShort key. Both members return the same string for any language,
     * and there is no separate share entry in SharedI18n behind it.
     */
    val share: String get() = SharedI18n.shareShort
    val pricesLoading: String get() = SharedI18n.pricesLoading
    val reloadPrices: String get() = SharedI18n.reloadPrices
    val switchPaid: String get() = SharedI18n.switchPaid
    val subscribePaid: String get() = SharedI18n.subscribePaid
    val buyCredits: String get() = SharedI18n.buyCredits
    val buyPaid: String get() = SharedI18n.buyPaid
    val topupHintFull: String get() = SharedI18n.topupHintFull
    val topupNotAvailable: String get() = SharedI18n.topupNotAvailable
    val aboCancelledHint: String get() = SharedI18n.aboCancelledHint
    val paymentFailedHint: String get() = SharedI18n.paymentFailedHint
    val tenbeSubsHandledHere: String get() = SharedI18n.tenbeSubsHandledHere
    val stripePortalDesc: String get() = SharedI18n.stripePortalDesc
    val stripeViewInvoicesPdf: String get() = SharedI18n.stripeViewInvoicesPdf
    val stripeChangePayment: String get() = SharedI18n.stripeChangePayment
    val stripeCancelOrReactivate: String get() = SharedI18n.stripeCancelOrReactivate
    val stripeUpgradeDowngrade: String get() = SharedI18n.stripeUpgradeDowngrade
    val stripeRedeemPromo: String get() = SharedI18n.stripeRedeemPromo
    val stripePortal: String get() = SharedI18n.stripePortal
    val subMgmtUnavailable: String get() = SharedI18n.subMgmtUnavailable
    /**
     * Reads the general delete key rather than a key of its own. Changing the delete translation
     * also changes this action label.
     */
    val nsDeleteMealsAction: String get() = SharedI18n.delete
    val photosDeleted: String get() = SharedI18n.photosDeleted
    val clearCacheConfirmTitle: String get() = SharedI18n.clearCacheConfirmTitle
    val clearCacheConfirmText: String get() = SharedI18n.clearCacheConfirmText
    val cacheCleared: String get() = SharedI18n.cacheCleared
    /**
     * Despite the trailing N, this is a getter with no argument. The builders that take a day
     * count, such as olderThanDays(days) and nsDeleteOlderConfirm(days), are separate functions
     * further down.
     */
    val nsDeleteMealsOlderN: String get() = SharedI18n.nsDeleteMealsOlderN
    val nsDeleteAllMeals: String get() = SharedI18n.nsDeleteAllMeals
    val nsDeleteMealsConfirmTitle: String get() = SharedI18n.nsDeleteMealsConfirmTitle
    val nsDeleteMealsConfirmMsg: String get() = SharedI18n.nsDeleteMealsConfirmMsg
    val nsDeleteAllMealsTitle: String get() = SharedI18n.nsDeleteAllMealsTitle
    val nsDeleteAllMealsWarn: String get() = SharedI18n.nsDeleteAllMealsWarn
    val openSettings: String get() = SharedI18n.openSettings
    val locationPermissionDeniedTitle: String get() = SharedI18n.locationPermissionDeniedTitle
    val locationPermissionDeniedBody: String get() = SharedI18n.locationPermissionDeniedBody
    val restaurantBgLocRationaleTitle: String get() = SharedI18n.restaurantBgLocRationaleTitle
    val restaurantBgLocRationaleBody: String get() = SharedI18n.restaurantBgLocRationaleBody
    val restaurantBgLocGrant: String get() = SharedI18n.restaurantBgLocGrant
    val restaurantBgLocLater: String get() = SharedI18n.restaurantBgLocLater
    val restaurantHomeInfoTitle: String get() = SharedI18n.restaurantHomeInfoTitle
    val restaurantHomeInfoBody: String get() = SharedI18n.restaurantHomeInfoBody
    val nsSetupPortInfoTitle: String get() = SharedI18n.nsSetupPortInfoTitle
    val nsSetupPortInfoBody: String get() = SharedI18n.nsSetupPortInfoBody
    val unitsAutoHint: String get() = SharedI18n.unitsAutoHint
    val deleteOlderThan: String get() = SharedI18n.deleteOlderThan
    val nearbySearchPlaceholder: String get() = SharedI18n.nearbySearchPlaceholder
    val iCheckedFactorItUp: String get() = SharedI18n.iCheckedFactorItUp
    val nearbyRecommendations: String get() = SharedI18n.nearbyRecommendations
    val nearbyNoSharedYet: String get() = SharedI18n.nearbyNoSharedYet
    val noNearbyShares: String get() = SharedI18n.noNearbyShares
    val locationDontSave: String get() = SharedI18n.locationDontSave
    val mealReminderTitle: String get() = SharedI18n.mealReminderTitle
    /**
     * The threshold is passed into the hint text at call time. mealReminderMinCarbs on the next
     * line is a separate, argument-free label.
     */
    fun mealReminderHint(minCarbs: Int): String = SharedI18n.mealReminderHint(minCarbs)
    val mealReminderMinCarbs: String get() = SharedI18n.mealReminderMinCarbs
    val mealReminderNotifTitle: String get() = SharedI18n.mealReminderNotifTitle
    /**
     * mealReminderBody and bolusReminderBody, four lines down, both take a carbs Int but call
     * different shared builders. Sharing a parameter name does not make them interchangeable.
     */
    fun mealReminderBody(carbs: Int): String = SharedI18n.mealReminderBody(carbs)
    val bolusReminderTitle: String get() = SharedI18n.bolusReminderTitle
    val bolusReminderHint: String get() = SharedI18n.bolusReminderHint
    val bolusReminderNotifTitle: String get() = SharedI18n.bolusReminderNotifTitle
    fun bolusReminderBody(carbs: Int): String = SharedI18n.bolusReminderBody(carbs)
    val engagementInactiveTitle: String get() = SharedI18n.engagementInactiveTitle
    val engagementInactiveBody: String get() = SharedI18n.engagementInactiveBody
    val engagementScansLeftTitle: String get() = SharedI18n.engagementScansLeftTitle
    /**
     * The order is remaining, then limit. This differs from tenbeAddonUsage, which takes used
     * first, so the first argument of these two builders does not have the same role.
     */
    fun engagementScansLeftBody(remaining: Int, limit: Int): String = SharedI18n.engagementScansLeftBody(remaining, limit)
    val engagementReminderToggle: String get() = SharedI18n.engagementReminderToggle
    val engagementReminderHint: String get() = SharedI18n.engagementReminderHint
    val mealtimeQuestionToggle: String get() = SharedI18n.mealtimeQuestionToggle
    val mealtimeQuestionHint: String get() = SharedI18n.mealtimeQuestionHint
    val mealtimeQuestionNotifTitle: String get() = SharedI18n.mealtimeQuestionNotifTitle
    /**
     * The meal arrives as a String rather than an index or enum. Whatever text the caller
     * supplies, for instance one of the meal-time getters above, is forwarded unchanged.
     */
    fun mealtimeQuestionBody(meal: String): String = SharedI18n.mealtimeQuestionBody(meal)
    val bgLocationDisclosureTitle: String get() = SharedI18n.bgLocationDisclosureTitle
    val bgLocationDisclosureBody: String get() = SharedI18n.bgLocationDisclosureBody
    val bgLocationClosedNote: String get() = SharedI18n.bgLocationClosedNote
    val bgLocationDisclosureContinue: String get() = SharedI18n.bgLocationDisclosureContinue
    val restaurantReminderTitle: String get() = SharedI18n.restaurantReminderTitle
    /**
     * The minutes are inserted into a settings hint here. restaurantReminderDwellMinutes below is
     * a separate builder for the minute value itself, and both forward their Int unchanged.
     */
    fun restaurantReminderSettingHint(dwellMin: Int): String =
        SharedI18n.restaurantReminderSettingHint(dwellMin)
    val restaurantReminderDwellLabel: String get() = SharedI18n.restaurantReminderDwellLabel
    fun restaurantReminderDwellMinutes(min: Int): String =
        SharedI18n.restaurantReminderDwellMinutes(min)
    val restaurantReminderNotificationTitle: String get() = SharedI18n.restaurantReminderNotificationTitle
    /**
     * This variant takes a restaurant name. restaurantReminderNotificationBodyGeneric on the next
     * numbered line is the argument-free alternative. Choosing between them, for example when no
     * name is known, is up to the caller.
     */
    fun restaurantReminderNotificationBody(restaurant: String): String =
        SharedI18n.restaurantReminderNotificationBody(restaurant)
    val restaurantReminderNotificationBodyGeneric: String get() = SharedI18n.restaurantReminderNotificationBodyGeneric
    val restaurantReminderActionSnooze30m: String get() = SharedI18n.restaurantReminderActionSnooze30m
    val restaurantReminderActionSnooze2h: String get() = SharedI18n.restaurantReminderActionSnooze2h
    val restaurantReminderActionBlockPlace: String get() = SharedI18n.restaurantReminderActionBlockPlace
    val restaurantReminderPermissionPrompt: String get() = SharedI18n.restaurantReminderPermissionPrompt
    val restaurantReminderOpenSettings: String get() = SharedI18n.restaurantReminderOpenSettings
    val restaurantReminderResetBlocked: String get() = SharedI18n.restaurantReminderResetBlocked
    /**
     * The blocked count goes through as given; a zero is not turned into a different text here.
     */
    fun restaurantReminderBlockedCount(n: Int): String = SharedI18n.restaurantReminderBlockedCount(n)
    val shareMeal: String get() = SharedI18n.shareMeal
    val shared: String get() = SharedI18n.shared
    val openMap: String get() = SharedI18n.openMap
    val allLocations: String get() = SharedI18n.allLocations
    val locationFilter: String get() = SharedI18n.locationFilter
    val reanalysisRunning: String get() = SharedI18n.reanalysisRunning
    val reanalysisFailed: String get() = SharedI18n.reanalysisFailed
    val reviewTestEnabled: String get() = SharedI18n.reviewTestEnabled
    val reviewTestDisabled: String get() = SharedI18n.reviewTestDisabled
    val reviewAskTitle: String get() = SharedI18n.reviewAskTitle
    val reviewAskBody: String get() = SharedI18n.reviewAskBody
    val reviewAskRate: String get() = SharedI18n.reviewAskRate
    val reviewAskLater: String get() = SharedI18n.reviewAskLater
    val reviewAskNever: String get() = SharedI18n.reviewAskNever
    val reviewAskPositive: String get() = SharedI18n.reviewAskPositive
    val reviewAskNegative: String get() = SharedI18n.reviewAskNegative
    val errorQuotaReached: String get() = SharedI18n.errorQuotaReached
    val errorProviderMismatch: String get() = SharedI18n.errorProviderMismatch
    val errorByokInvalid: String get() = SharedI18n.errorByokInvalid
    /**
     * The provider's original message is embedded untouched. The wrapper does not translate or
     * shorten it, so it stays in whatever language the upstream service used.
     */
    fun errorByokUpstream(originalMessage: String): String = SharedI18n.errorByokUpstream(originalMessage)
    /**
     * code is a String, so a barcode with leading zeros such as 0001234 keeps them. Converting it
     * to a number before calling would drop the zeros from the message.
     */
    fun barcodeNotFound(code: String): String = SharedI18n.barcodeNotFound(code)
    /**
     * perFood and aiTotal are forwarded by position. Both are Int, so a swapped call compiles but
     * reports the two totals the wrong way round.
     */
    fun aiTotalSingleFoodWarning(perFood: Int, aiTotal: Int): String = SharedI18n.aiTotalSingleFoodWarning(perFood, aiTotal)
    val usageTypePhoto: String get() = SharedI18n.usageTypePhoto
    val usageTypeBgCurve: String get() = SharedI18n.usageTypeBgCurve
    val backForNewPhoto: String get() = SharedI18n.backForNewPhoto
    val noFoodsTip: String get() = SharedI18n.noFoodsTip
    val addManual: String get() = SharedI18n.addManual
    val tapForReanalysis: String get() = SharedI18n.tapForReanalysis
    val editFood: String get() = SharedI18n.editFood
    val fpeLabel: String get() = SharedI18n.fpeLabel
    val fpeDelay: String get() = SharedI18n.fpeDelay
    val editNutrition: String get() = SharedI18n.editNutrition
    val chooseSimilarFood: String get() = SharedI18n.chooseSimilarFood
    val protein: String get() = SharedI18n.protein
    val fat: String get() = SharedI18n.fat
    val dayTotalsTitle: String get() = SharedI18n.dayTotalsTitle
    val portion: String get() = SharedI18n.portion
    val carbs: String get() = SharedI18n.carbs
    val absorptionCurveVermutlich: String get() = SharedI18n.absorptionCurveVermutlich
    val detectedFoods: String get() = SharedI18n.detectedFoods
    val aiTotal: String get() = SharedI18n.aiTotal
    val difference: String get() = SharedI18n.difference
    val rawNote: String get() = SharedI18n.rawNote
    val statsDeviationHint: String get() = SharedI18n.statsDeviationHint
    val mealDetails: String get() = SharedI18n.mealDetails
    val recognizedFoodsCount: String get() = SharedI18n.recognizedFoodsCount
    val noFoodsInNote: String get() = SharedI18n.noFoodsInNote
    val foodsCountUnit: String get() = SharedI18n.foodsCountUnit
    val correction: String get() = SharedI18n.correction
    val aiDescription: String get() = SharedI18n.aiDescription
    val hints: String get() = SharedI18n.hints
    val noScaleReference: String get() = SharedI18n.noScaleReference
    val noScaleReferenceHint: String get() = SharedI18n.noScaleReferenceHint
    val packagedDetected: String get() = SharedI18n.packagedDetected
    val packagedDetectedBanner: String get() = SharedI18n.packagedDetectedBanner
    val timeOfDayAll: String get() = SharedI18n.timeOfDayAll
    val compareAction: String get() = SharedI18n.compareAction
    /**
     * compareWithCount, compareDotCount and compareNumbered each take one Int and call separate
     * shared builders. No shared formatting between them happens in this wrapper.
     */
    fun compareWithCount(count: Int): String = SharedI18n.compareWithCount(count)
    fun compareDotCount(count: Int): String = SharedI18n.compareDotCount(count)
    fun compareNumbered(n: Int): String = SharedI18n.compareNumbered(n)
    /**
     * fpeCount is a String while grams and hours are Int. The caller must format the count, for
     * example with decimals, before passing it, because this wrapper does no number formatting.
     */
    fun fpeTooltipFull(fpeCount: String, grams: Int, hours: Int): String =
        SharedI18n.fpeTooltipFull(fpeCount, grams, hours)
    val packagedScanHint: String get() = SharedI18n.packagedScanHint
    val portionBasisLabel: String get() = SharedI18n.portionBasisLabel
    val originalLabel: String get() = SharedI18n.originalLabel
    val hint: String get() = SharedI18n.hint
    val entries: String get() = SharedI18n.entries
    val graphFullscreen: String get() = SharedI18n.graphFullscreen
    val hostHere: String get() = SharedI18n.hostHere
    val noBgData: String get() = SharedI18n.noBgData
    val noBgDataInRange: String get() = SharedI18n.noBgDataInRange
    val resetFilters: String get() = SharedI18n.resetFilters
    val noFoodsParens: String get() = SharedI18n.noFoodsParens
    val noneShort: String get() = SharedI18n.noneShort
    val noNightscoutYet: String get() = SharedI18n.noNightscoutYet
    val savedInNS: String get() = SharedI18n.savedInNS
    /**
     * Reads toastSaved, not a key named savedShort, so this label and the saved toast share one
     * translation.
     */
    val savedShort: String get() = SharedI18n.toastSaved
    val noneDash: String get() = SharedI18n.noneDash
    /**
     * The number is handed to SharedI18n without change; nothing here clamps it to the size of a
     * list.
     */
    fun selectAllN(n: Int): String = SharedI18n.selectAllN(n)
    val deleteFromNs: String get() = SharedI18n.deleteFromNs
    val feedbackReportMeal: String get() = SharedI18n.feedbackReportMeal
    val calibrationApplyAnyway: String get() = SharedI18n.calibrationApplyAnyway
    val noMealsYet: String get() = SharedI18n.noMealsYet
    val noFilterResults: String get() = SharedI18n.noFilterResults
    val total: String get() = SharedI18n.total
    val dateAndTime: String get() = SharedI18n.dateAndTime
    val searchPlaceholder: String get() = SharedI18n.searchPlaceholder
    val radius: String get() = SharedI18n.radius
    val expand: String get() = SharedI18n.expand
    val details: String get() = SharedI18n.details
    val useNightscout: String get() = SharedI18n.useNightscout
    val nsSaveCarbsTitle: String get() = SharedI18n.nsSaveCarbsTitle
    val nsSaveCarbsSubtitle: String get() = SharedI18n.nsSaveCarbsSubtitle
    val nsActiveHint: String get() = SharedI18n.nsActiveHint
    val nsInactiveHint: String get() = SharedI18n.nsInactiveHint
    val localModeActive: String get() = SharedI18n.localModeActive
    val localModeDesc: String get() = SharedI18n.localModeDesc
    val tenbeHosting: String get() = SharedI18n.tenbeHosting
    val tenbeManaged: String get() = SharedI18n.tenbeManaged
    val selfHosted: String get() = SharedI18n.selfHosted
    val nsForeignDomainWarn: String get() = SharedI18n.nsForeignDomainWarn
    val nsSwitchToSelfHosted: String get() = SharedI18n.nsSwitchToSelfHosted
    val connectionTesting: String get() = SharedI18n.connectionTesting
    val connectionOk: String get() = SharedI18n.connectionOk
    val aiModelQuestion: String get() = SharedI18n.aiModelQuestion
    val providerLabel: String get() = SharedI18n.providerLabel
    val serverDecides: String get() = SharedI18n.serverDecides
    val modelOptional: String get() = SharedI18n.modelOptional
    val modelHint: String get() = SharedI18n.modelHint
    val modelCustomOption: String get() = SharedI18n.modelCustomOption
    val aiApiKeyOptional: String get() = SharedI18n.aiApiKeyOptional
    val apiKeyHint: String get() = SharedI18n.apiKeyHint
    val proAnalyse: String get() = SharedI18n.proAnalyse
    val proAnalyseHint: String get() = SharedI18n.proAnalyseHint
    val themeLabel: String get() = SharedI18n.themeLabel
    val themeDark: String get() = SharedI18n.themeDark
    val themeLight: String get() = SharedI18n.themeLight
    val themeSystem: String get() = SharedI18n.themeSystem
    val unitsLabel: String get() = SharedI18n.unitsLabel
    val unitsAuto: String get() = SharedI18n.unitsAuto
    val unitsMgdl: String get() = SharedI18n.unitsMgdl
    val unitsMmolL: String get() = SharedI18n.unitsMmolL
    val unitsOverrideHint: String get() = SharedI18n.unitsOverrideHint
    val tabNavigation: String get() = SharedI18n.tabNavigation
    val tabsBottom: String get() = SharedI18n.tabsBottom
    val tabsTop: String get() = SharedI18n.tabsTop
    val showScanTips: String get() = SharedI18n.showScanTips
    val analyticsConsentTitle: String get() = SharedI18n.analyticsConsentTitle
    val analyticsConsentBody: String get() = SharedI18n.analyticsConsentBody
    val analyticsConsentToggle: String get() = SharedI18n.analyticsConsentToggle
    val showAiAnalysisInfo: String get() = SharedI18n.showAiAnalysisInfo
    val bgAnalysis: String get() = SharedI18n.bgAnalysis
    val bgAnalysisHint: String get() = SharedI18n.bgAnalysisHint

    val dailyGoals: String get() = SharedI18n.dailyGoals
    val dailyGoalsHint: String get() = SharedI18n.dailyGoalsHint
    val matchingThreshold: String get() = SharedI18n.matchingThreshold
    val thresholdHint: String get() = SharedI18n.thresholdHint
    val photoCache: String get() = SharedI18n.photoCache
    val deletePhotosOlderThan: String get() = SharedI18n.deletePhotosOlderThan
    val clearCache: String get() = SharedI18n.clearCache
    val clearCacheConfirm: String get() = SharedI18n.clearCacheConfirm
    val clearCacheHint: String get() = SharedI18n.clearCacheHint
    val bgGraphCache: String get() = SharedI18n.bgGraphCache
    val bgGraphCacheHint: String get() = SharedI18n.bgGraphCacheHint
    val galleryHint: String get() = SharedI18n.galleryHint
    val nsRequiredForExport: String get() = SharedI18n.nsRequiredForExport
    val iosUpdateHint: String get() = SharedI18n.iosUpdateHint
    val exporting: String get() = SharedI18n.exporting
    val mealsExported: String get() = SharedI18n.mealsExported
    val exportFailed: String get() = SharedI18n.exportFailed
    /**
     * nDays is an argument-free label. The day count itself is not inserted here; the days getter
     * at the end of the object is a different key.
     */
    val nDays: String get() = SharedI18n.nDays
    val dayShort: String get() = SharedI18n.dayShort
    val year: String get() = SharedI18n.year
    val month: String get() = SharedI18n.month
    val week: String get() = SharedI18n.week
    val monthLower: String get() = SharedI18n.monthLower
    val monthsLower: String get() = SharedI18n.monthsLower
    val statTotal: String get() = SharedI18n.statTotal
    val rangeAbove: String get() = SharedI18n.rangeAbove
    val deviationShort: String get() = SharedI18n.deviationShort
    val withData: String get() = SharedI18n.withData
    val clearCacheDesc: String get() = SharedI18n.clearCacheDesc
    val allTimes: String get() = SharedI18n.allTimes
    val allCategories: String get() = SharedI18n.allCategories
    val locationFilterAll: String get() = SharedI18n.locationFilterAll
    val allRanges: String get() = SharedI18n.allRanges
    val helpAndGuides: String get() = SharedI18n.helpAndGuides
    val helpSubtitle: String get() = SharedI18n.helpSubtitle
    val helpTour: String get() = SharedI18n.helpTour
    val helpExplained: String get() = SharedI18n.helpExplained
    val helpFaq: String get() = SharedI18n.helpFaq
    val helpScreenshots: String get() = SharedI18n.helpScreenshots
    val helpAbout: String get() = SharedI18n.helpAbout
    val helpHubLink: String get() = SharedI18n.helpHubLink
    val helpHowItWorks: String get() = SharedI18n.helpHowItWorks
    val termsOfService: String get() = SharedI18n.termsOfService
    val privacyPolicy: String get() = SharedI18n.privacyPolicy
    val subscriptionAutoRenewDisclosure: String get() = SharedI18n.subscriptionAutoRenewDisclosure
    val subscriptionTrialDisclosure: String get() = SharedI18n.subscriptionTrialDisclosure
    val imprint: String get() = SharedI18n.imprint
    val medicalDisclaimer: String get() = SharedI18n.medicalDisclaimer
    val privacySubtitle: String get() = SharedI18n.privacySubtitle
    val openSourceLibraries: String get() = SharedI18n.openSourceLibraries
    val dataAndPrivacy: String get() = SharedI18n.dataAndPrivacy
    val privacyOverview: String get() = SharedI18n.privacyOverview
    val debugLogs: String get() = SharedI18n.debugLogs
    val noSubscription: String get() = SharedI18n.noSubscription
    val freeTier: String get() = SharedI18n.freeTier
    val analysesPack: String get() = SharedI18n.analysesPack
    val analyses: String get() = SharedI18n.analyses
    val ownKeyHint: String get() = SharedI18n.ownKeyHint
    val aboDetailsManage: String get() = SharedI18n.aboDetailsManage
    val detailsAndHistory: String get() = SharedI18n.detailsAndHistory
    val analysesUsed: String get() = SharedI18n.analysesUsed
    val analysesUsedSimple: String get() = SharedI18n.analysesUsedSimple
    val quotaColUsed: String get() = SharedI18n.quotaColUsed
    val quotaColTrialCap: String get() = SharedI18n.quotaColTrialCap
    val quotaColAboLimit: String get() = SharedI18n.quotaColAboLimit
    val quotaRowTotalInclBonus: String get() = SharedI18n.quotaRowTotalInclBonus
    val quotaRowBonus: String get() = SharedI18n.quotaRowBonus
    val remaining: String get() = SharedI18n.remaining
    val bonus: String get() = SharedI18n.bonus
    val quotaExhausted: String get() = SharedI18n.quotaExhausted
    val quotaLow: String get() = SharedI18n.quotaLow
    val analysesLeft: String get() = SharedI18n.analysesLeft
    val newQuotaFrom: String get() = SharedI18n.newQuotaFrom
    val subscribeForAccess: String get() = SharedI18n.subscribeForAccess
    /**
     * The count is forwarded unchanged. The argument-free analysesPerMonth above is a separate key
     * and not built from this function.
     */
    fun subscribeNAnalysesPerMonth(n: Int): String = SharedI18n.subscribeNAnalysesPerMonth(n)
    val choosePackPrompt: String get() = SharedI18n.choosePackPrompt
    val analysesExpireHint: String get() = SharedI18n.analysesExpireHint
    val freePlanInfo: String get() = SharedI18n.freePlanInfo
    val statusActive: String get() = SharedI18n.statusActive
    val statusCancelled: String get() = SharedI18n.statusCancelled
    val statusPaymentDue: String get() = SharedI18n.statusPaymentDue
    val statusTrialing: String get() = SharedI18n.statusTrialing
    val statusExpired: String get() = SharedI18n.statusExpired
    val statusBlocked: String get() = SharedI18n.statusBlocked
    val statusFree: String get() = SharedI18n.statusFree
    val foodCategoryCarbs: String get() = SharedI18n.foodCategoryCarbs
    val foodCategoryProtein: String get() = SharedI18n.foodCategoryProtein
    val foodCategoryVegetable: String get() = SharedI18n.foodCategoryVegetable
    val foodCategoryFruit: String get() = SharedI18n.foodCategoryFruit
    val foodCategoryDessert: String get() = SharedI18n.foodCategoryDessert
    val foodCategoryDrink: String get() = SharedI18n.foodCategoryDrink
    val foodCategorySide: String get() = SharedI18n.foodCategorySide
    val foodCategoryMain: String get() = SharedI18n.foodCategoryMain
    val foodCategorySnack: String get() = SharedI18n.foodCategorySnack
    val foodCategoryBread: String get() = SharedI18n.foodCategoryBread
    val foodCategorySauce: String get() = SharedI18n.foodCategorySauce
    val multiSelect: String get() = SharedI18n.multiSelect
    val emptyHistoryHint: String get() = SharedI18n.emptyHistoryHint
    val filterLastMonth: String get() = SharedI18n.filterLastMonth
    val filterLastYear: String get() = SharedI18n.filterLastYear
    /**
     * filterLastNDays and filterLastNMonths build texts from a count. filterLastMonth and
     * filterLastYear above are fixed keys, and a count of 1 is not routed to them here.
     */
    fun filterLastNDays(n: Int): String = SharedI18n.filterLastNDays(n)
    fun filterLastNMonths(n: Int): String = SharedI18n.filterLastNMonths(n)
    val loadingBgData: String get() = SharedI18n.loadingBgData
    val packagedProductHint: String get() = SharedI18n.packagedProductHint
    /**
     * detail is forwarded untouched. exportFailed, the argument-free getter, remains for cases
     * without a detail string.
     */
    fun exportFailedWithDetail(detail: String): String = SharedI18n.exportFailedWithDetail(detail)
    /**
     * version is a String inserted as the caller formats it. downloadStarted, updateDownloading
     * and updateInstallReady all pass a version string through in the same way.
     */
    fun downloadStarted(version: String): String = SharedI18n.downloadStarted(version)
    val pleaseEnterText: String get() = SharedI18n.pleaseEnterText
    val feedbackNeedTextOrPhoto: String get() = SharedI18n.feedbackNeedTextOrPhoto
    val addWithoutPhoto: String get() = SharedI18n.addWithoutPhoto
    val textMealTitle: String get() = SharedI18n.textMealTitle
    val textMealPlaceholder: String get() = SharedI18n.textMealPlaceholder
    val textMealHint: String get() = SharedI18n.textMealHint
    val textMealAnalyze: String get() = SharedI18n.textMealAnalyze
    val textMealTooVague: String get() = SharedI18n.textMealTooVague
    val noPhotoScan: String get() = SharedI18n.noPhotoScan
    /**
     * sendingFailed receives the caller's detail unchanged. No prefix is added in this wrapper;
     * any prefix comes from the shared builder.
     */
    fun sendingFailed(detail: String): String = SharedI18n.sendingFailed(detail)
    val pleaseEnterFoodsOrText: String get() = SharedI18n.pleaseEnterFoodsOrText
    val unknown: String get() = SharedI18n.unknown
    val tokenLimitHint: String get() = SharedI18n.tokenLimitHint
    val loadingFailed: String get() = SharedI18n.loadingFailed
    val manageAbo: String get() = SharedI18n.manageAbo
    val trialRunsUntil: String get() = SharedI18n.trialRunsUntil
    val chooseAnalysesCount: String get() = SharedI18n.chooseAnalysesCount
    val perMonth: String get() = SharedI18n.perMonth
    val refreshStatusLabel: String get() = SharedI18n.refreshStatusLabel
    val a11yRefresh: String get() = SharedI18n.a11yRefresh
    val a11yClearSearch: String get() = SharedI18n.a11yClearSearch
    val a11yPhotoLibrary: String get() = SharedI18n.a11yPhotoLibrary
    val a11yReanalyze: String get() = SharedI18n.a11yReanalyze
    val a11yRemove: String get() = SharedI18n.a11yRemove
    val a11yLogs: String get() = SharedI18n.a11yLogs
    val a11yServer: String get() = SharedI18n.a11yServer
    val a11yDetails: String get() = SharedI18n.a11yDetails
    val a11yShow: String get() = SharedI18n.a11yShow
    val a11yHide: String get() = SharedI18n.a11yHide
    val noPurchasesYet: String get() = SharedI18n.noPurchasesYet
    val noAnalysesYet: String get() = SharedI18n.noAnalysesYet
    val more: String get() = SharedI18n.more
    val statistics: String get() = SharedI18n.statistics
    val noData: String get() = SharedI18n.noData
    val change: String get() = SharedI18n.change
    val result: String get() = SharedI18n.result
    val category: String get() = SharedI18n.category
    val enterFood: String get() = SharedI18n.enterFood
    val fromCacheLabel: String get() = SharedI18n.fromCacheLabel
    val secondPhotoSource: String get() = SharedI18n.secondPhotoSource
    val deeperLook: String get() = SharedI18n.deeperLook
    /**
     * source is inserted as given. The caller decides how a data source is named in the note.
     */
    fun dbVerifiedNote(source: String): String = SharedI18n.dbVerifiedNote(source)
    val serverRefineHintTitle: String get() = SharedI18n.serverRefineHintTitle
    /**
     * foodName comes first, then serverCarbs, then userCarbs. The two Ints are easy to swap at a
     * call site without a compile error, which would attribute each value to the wrong side.
     */
    fun serverRefineHintLine(foodName: String, serverCarbs: Int, userCarbs: Int): String =
        SharedI18n.serverRefineHintLine(foodName, serverCarbs, userCarbs)
    /**
     * loopAppSendCarbs and carbsSentToApp, near the end, both take a carb amount and an app label
     * in the same order but call different shared builders. One name does not stand in for the
     * other.
     */
    fun loopAppSendCarbs(carbs: Int, appLabel: String): String = SharedI18n.loopAppSendCarbs(carbs, appLabel)
    val timeDistribution: String get() = SharedI18n.timeDistribution
    val kcalPerTime: String get() = SharedI18n.kcalPerTime
    val fpePerTime: String get() = SharedI18n.fpePerTime
    val nutrientsPerTime: String get() = SharedI18n.nutrientsPerTime
    val macroDistribution: String get() = SharedI18n.macroDistribution
    val topFoods: String get() = SharedI18n.topFoods
    val nutritionOverTime: String get() = SharedI18n.nutritionOverTime
    val aiVsYou: String get() = SharedI18n.aiVsYou
    val goToEntry: String get() = SharedI18n.goToEntry
    val helpful: String get() = SharedI18n.helpful
    val reported: String get() = SharedI18n.reported
    val reportLabel: String get() = SharedI18n.reportLabel
    val reportEntry: String get() = SharedI18n.reportEntry
    val whyReport: String get() = SharedI18n.whyReport
    val wrongInfo: String get() = SharedI18n.wrongInfo
    val inappropriate: String get() = SharedI18n.inappropriate
    val spam: String get() = SharedI18n.spam
    val otherReason: String get() = SharedI18n.otherReason
    val describeReason: String get() = SharedI18n.describeReason
    val sendReport: String get() = SharedI18n.sendReport
    val deleteAll: String get() = SharedI18n.deleteAll
    val reallyDelete: String get() = SharedI18n.reallyDelete
    val warnDeleteAll: String get() = SharedI18n.warnDeleteAll
    val commentLabel: String get() = SharedI18n.commentLabel
    val commentPlaceholderExample: String get() = SharedI18n.commentPlaceholderExample
    val ownEntry: String get() = SharedI18n.ownEntry
    val nearbyRemoveShare: String get() = SharedI18n.nearbyRemoveShare
    val nearbyRemoveShareConfirm: String get() = SharedI18n.nearbyRemoveShareConfirm
    val aiShort: String get() = SharedI18n.aiShort
    val youShort: String get() = SharedI18n.youShort
    val perDayUpper: String get() = SharedI18n.perDayUpper
    val emailPlaceholder: String get() = SharedI18n.emailPlaceholder
    val checking: String get() = SharedI18n.checking
    val networkErrorPrefix: String get() = SharedI18n.networkErrorPrefix
    val mapTitle: String get() = SharedI18n.mapTitle
    val noMealsWithLocation: String get() = SharedI18n.noMealsWithLocation
    val pinchToZoomHint: String get() = SharedI18n.pinchToZoomHint
    val newShort: String get() = SharedI18n.newShort
    val notMedicalAdvice: String get() = SharedI18n.notMedicalAdvice
    val bgGraphTitle: String get() = SharedI18n.bgGraphTitle
    val mealsCompareWord: String get() = SharedI18n.mealsCompareWord
    val similarMealsLower: String get() = SharedI18n.similarMealsLower
    val currentLabel: String get() = SharedI18n.currentLabel
    val ownNsInstanceInfo: String get() = SharedI18n.ownNsInstanceInfo
    val packagedNoCalibration: String get() = SharedI18n.packagedNoCalibration
    val aiAnalysis: String get() = SharedI18n.aiAnalysis
    val filterButton: String get() = SharedI18n.filterButton
    /**
     * filterButton is the plain label, and filterButtonCount(n) is a separate builder. A count of
     * 0 is forwarded, not replaced by filterButton here.
     */
    fun filterButtonCount(n: Int): String = SharedI18n.filterButtonCount(n)
    val resetLabel: String get() = SharedI18n.resetLabel
    val serverCorrection: String get() = SharedI18n.serverCorrection
    /**
     * serverCorrection and serverCorrections are fixed singular and plural keys, while
     * serverCorrectionN builds from a count. No selection by count happens in this wrapper.
     */
    fun serverCorrectionN(count: Int): String = SharedI18n.serverCorrectionN(count)
    val serverCorrections: String get() = SharedI18n.serverCorrections
    val refineSuggestionBanner: String get() = SharedI18n.refineSuggestionBanner
    /**
     * refineKeepAiBtn and refineUseDbBtn each forward their Int argument unchanged to their own
     * builder.
     */
    fun refineKeepAiBtn(g: Int): String = SharedI18n.refineKeepAiBtn(g)
    fun refineUseDbBtn(g: Int): String = SharedI18n.refineUseDbBtn(g)
    val restaurantHomeUpdateOnMap: String get() = SharedI18n.restaurantHomeUpdateOnMap
    val restaurantHomeFixOk: String get() = SharedI18n.restaurantHomeFixOk
    val restaurantHomeFixFail: String get() = SharedI18n.restaurantHomeFixFail
    val carbCamAccuracy: String get() = SharedI18n.carbCamAccuracy
    val describeWhatWrong: String get() = SharedI18n.describeWhatWrong
    val correctionPlaceholderExample: String get() = SharedI18n.correctionPlaceholderExample
    val saveLocationAgain: String get() = SharedI18n.saveLocationAgain
    val searchRestaurantAddress: String get() = SharedI18n.searchRestaurantAddress
    val aiProviderIntroDetail: String get() = SharedI18n.aiProviderIntroDetail
    val nsUrlAndApiKey: String get() = SharedI18n.nsUrlAndApiKey
    val editingPrefix: String get() = SharedI18n.editingPrefix
    val confidenceHigh: String get() = SharedI18n.confidenceHigh
    val confidenceMedium: String get() = SharedI18n.confidenceMedium
    val confidenceLow: String get() = SharedI18n.confidenceLow
    val mealGeneric: String get() = SharedI18n.mealGeneric
    val addShort: String get() = SharedI18n.addShort
    val workingDots: String get() = SharedI18n.workingDots
    val correctVerb: String get() = SharedI18n.correctVerb
    val againShort: String get() = SharedI18n.againShort
    val fpeDelayLabel: String get() = SharedI18n.fpeDelayLabel
    val carbsLabelGrams: String get() = SharedI18n.carbsLabelGrams
    val foodPlaceholder: String get() = SharedI18n.foodPlaceholder

    val categoryPlaceholderExample: String get() = SharedI18n.categoryPlaceholderExample
    val typeCustom: String get() = SharedI18n.typeCustom
    val totalUpper: String get() = SharedI18n.totalUpper
    val aiRecognitionTapHint: String get() = SharedI18n.aiRecognitionTapHint
    val aiEstimateDisclaimer: String get() = SharedI18n.aiEstimateDisclaimer
    val correctionReceivedReanalyzing: String get() = SharedI18n.correctionReceivedReanalyzing
    val proAnalysisRunning: String get() = SharedI18n.proAnalysisRunning
    val readingNutritionLabel: String get() = SharedI18n.readingNutritionLabel
    val tapForNutritionPhoto: String get() = SharedI18n.tapForNutritionPhoto
    val noDelayedCarbs: String get() = SharedI18n.noDelayedCarbs
    val delayMinutes: String get() = SharedI18n.delayMinutes
    val fpeFullExplain: String get() = SharedI18n.fpeFullExplain
    val loadingRecommendations: String get() = SharedI18n.loadingRecommendations
    val locationUnavailable: String get() = SharedI18n.locationUnavailable
    val spamAdvertising: String get() = SharedI18n.spamAdvertising
    val upTo2Photos: String get() = SharedI18n.upTo2Photos
    val subdomainPlaceholder: String get() = SharedI18n.subdomainPlaceholder
    val modelIdLabel: String get() = SharedI18n.modelIdLabel
    val subAbo: String get() = SharedI18n.subAbo
    val bonusLabel: String get() = SharedI18n.bonusLabel
    val photoLabel: String get() = SharedI18n.photoLabel
    val csvDateHeader: String get() = SharedI18n.csvDateHeader
    val csvTimeHeader: String get() = SharedI18n.csvTimeHeader
    val csvAiGHeader: String get() = SharedI18n.csvAiGHeader
    val proprietaryLicense: String get() = SharedI18n.proprietaryLicense
    val privPhotoAnalysisLabel: String get() = SharedI18n.privPhotoAnalysisLabel
    val privPhotoAnalysisBody: String get() = SharedI18n.privPhotoAnalysisBody
    val privPhotoUploadLabel: String get() = SharedI18n.privPhotoUploadLabel
    val privPhotoUploadBody: String get() = SharedI18n.privPhotoUploadBody
    val privAnalysisCacheLabel: String get() = SharedI18n.privAnalysisCacheLabel
    val privAnalysisCacheBody: String get() = SharedI18n.privAnalysisCacheBody
    val privFeedbackBody: String get() = SharedI18n.privFeedbackBody
    val privSubStatusLabel: String get() = SharedI18n.privSubStatusLabel
    val privSubStatusBody: String get() = SharedI18n.privSubStatusBody
    val privUpdateCheckLabel: String get() = SharedI18n.privUpdateCheckLabel
    val privUpdateCheckBody: String get() = SharedI18n.privUpdateCheckBody
    val privStatusBannerLabel: String get() = SharedI18n.privStatusBannerLabel
    val privStatusBannerBody: String get() = SharedI18n.privStatusBannerBody
    val privBgCurveAiLabel: String get() = SharedI18n.privBgCurveAiLabel
    val privBgCurveAiBody: String get() = SharedI18n.privBgCurveAiBody
    val privNsDirectTitle: String get() = SharedI18n.privNsDirectTitle
    val privBgValuesLabel: String get() = SharedI18n.privBgValuesLabel
    val privBgValuesBody: String get() = SharedI18n.privBgValuesBody
    val privTreatmentsBody: String get() = SharedI18n.privTreatmentsBody
    val privProfileLabel: String get() = SharedI18n.privProfileLabel
    val privProfileBody: String get() = SharedI18n.privProfileBody
    val privFoodsBody: String get() = SharedI18n.privFoodsBody
    val privStatusBody: String get() = SharedI18n.privStatusBody
    val privExtServicesTitle: String get() = SharedI18n.privExtServicesTitle
    val privOffBody: String get() = SharedI18n.privOffBody
    val privUsdaBody: String get() = SharedI18n.privUsdaBody
    val privLocalDeviceTitle: String get() = SharedI18n.privLocalDeviceTitle
    val privHealthLabel: String get() = SharedI18n.privHealthLabel
    /**
     * The shared body contains a {svc} placeholder that this getter fills with the fixed service
     * name. String.replace substitutes every occurrence and returns the text unchanged if the
     * placeholder is missing. The same literal is repeated in the four health getters further
     * down, so renaming the service means editing all five.
     */
    val privHealthBody: String get() = SharedI18n.privHealthBody.replace("{svc}", "Google Health")
    val privPhotoCacheLabel: String get() = SharedI18n.privPhotoCacheLabel
    val privPhotoCacheBody: String get() = SharedI18n.privPhotoCacheBody
    val privMealsCacheLabel: String get() = SharedI18n.privMealsCacheLabel
    val privMealsCacheBody: String get() = SharedI18n.privMealsCacheBody
    val privSettingsBody: String get() = SharedI18n.privSettingsBody
    val privInstallIdBody: String get() = SharedI18n.privInstallIdBody
    val privAppLogsLabel: String get() = SharedI18n.privAppLogsLabel
    val privAppLogsBody: String get() = SharedI18n.privAppLogsBody
    val privCrashReportsLabel: String get() = SharedI18n.privCrashReportsLabel
    val privCrashReportsBody: String get() = SharedI18n.privCrashReportsBody
    val privByokTitle: String get() = SharedI18n.privByokTitle
    val privDataFlowLabel: String get() = SharedI18n.privDataFlowLabel
    val privByokDataFlowBody: String get() = SharedI18n.privByokDataFlowBody
    val carbEntryLabel: String get() = SharedI18n.carbEntryLabel
    val onboardingTabStatsTitle: String get() = SharedI18n.onboardingTabStatsTitle
    val onboardingTabVerlaufTitle: String get() = SharedI18n.onboardingTabVerlaufTitle
    val onboardingSetupTitle: String get() = SharedI18n.onboardingSetupTitle
    val replyPrefix: String get() = SharedI18n.replyPrefix
    val refineSubtitleAndroid: String get() = SharedI18n.refineSubtitleAndroid
    val cachedBgServerSubtitle: String get() = SharedI18n.cachedBgServerSubtitle
    val copyPhotosToGallerySubtitle: String get() = SharedI18n.copyPhotosToGallerySubtitle
    val whichDataGoesWhere: String get() = SharedI18n.whichDataGoesWhere
    val subdomainLabel: String get() = SharedI18n.subdomainLabel
    val nsSetupPortLabel: String get() = SharedI18n.nsSetupPortLabel
    val nsSetupPortHint: String get() = SharedI18n.nsSetupPortHint
    val nsSetupPortDialogText: String get() = SharedI18n.nsSetupPortDialogText
    val copyLabel: String get() = SharedI18n.copyLabel
    val copiedLabel: String get() = SharedI18n.copiedLabel
    val clearBufferLabel: String get() = SharedI18n.clearBufferLabel
    val diskLogCopied: String get() = SharedI18n.diskLogCopied
    val diskLogCopy: String get() = SharedI18n.diskLogCopy
    val recoveryEmailTitle: String get() = SharedI18n.recoveryEmailTitle
    val recoveryEmailHintWithNs: String get() = SharedI18n.recoveryEmailHintWithNs
    val recoveryEmailHintNoNs: String get() = SharedI18n.recoveryEmailHintNoNs
    val recoveryEmailDisclaimer: String get() = SharedI18n.recoveryEmailDisclaimer
    /**
     * skip is a second name for onboardingSkip. Both read one key, so a change to the onboarding
     * skip text also changes every skip button that uses this name.
     */
    val skip: String get() = SharedI18n.onboardingSkip
    /**
     * navSettings and navVerlauf are aliases of the settings and verlauf keys read near the top;
     * they have no separate translations.
     */
    val navSettings: String get() = SharedI18n.settings
    val navVerlauf: String get() = SharedI18n.verlauf
    val updateAvailable: String get() = SharedI18n.updateAvailable
    val closeBanner: String get() = SharedI18n.closeBanner
    /**
     * The update builders each take a version or a detail string and forward it unchanged.
     * updateNotificationChannelName between them is a plain label that is fetched again on each
     * read, like the others.
     */
    fun updateDownloading(version: String): String = SharedI18n.updateDownloading(version)
    fun updateDownloadFailedToast(detail: String): String = SharedI18n.updateDownloadFailedToast(detail)
    val updateNotificationChannelName: String get() = SharedI18n.updateNotificationChannelName
    fun updateInstallReady(version: String): String = SharedI18n.updateInstallReady(version)
    val feedbackCopied: String get() = SharedI18n.feedbackCopied
    fun carbsSentToApp(carbsGrams: Int, appLabel: String): String =
        SharedI18n.carbsSentToApp(carbsGrams, appLabel)
    val updateRequiredTitle: String get() = SharedI18n.updateRequiredTitle
    val updateRequiredBody: String get() = SharedI18n.updateRequiredBody
    val updateRequiredBodyAndroid: String get() = SharedI18n.updateRequiredBodyAndroid
    val openAppStore: String get() = SharedI18n.openAppStore
    val openPlayStore: String get() = SharedI18n.openPlayStore
    val installedVersionLabel: String get() = SharedI18n.installedVersionLabel
    val minRequiredVersionLabel: String get() = SharedI18n.minRequiredVersionLabel
    val quotaExhaustedWarn: String get() = SharedI18n.quotaExhaustedWarn
    fun analysesLeftRemaining(n: Int): String = SharedI18n.analysesLeftRemaining(n)
    val quotaBlockTitle: String get() = SharedI18n.quotaBlockTitle
    /**
     * quotaBlockBodyFree and quotaBlockBodyPaid take the same (used, limit) pair but call
     * different builders. The caller decides which plan type applies, and this object does not
     * check it.
     */
    fun quotaBlockBodyFree(used: Int, limit: Int): String = SharedI18n.quotaBlockBodyFree(used, limit)
    fun quotaBlockBodyPaid(used: Int, limit: Int): String = SharedI18n.quotaBlockBodyPaid(used, limit)
    val quotaBlockChoosePlan: String get() = SharedI18n.quotaBlockChoosePlan
    val quotaBlockBuyBonus: String get() = SharedI18n.quotaBlockBuyBonus
    val quotaBlockCancel: String get() = SharedI18n.quotaBlockCancel
    fun currentPlanWithLimit(limit: Int): String = SharedI18n.currentPlanWithLimit(limit)
    fun oldSubHint(planLabel: String): String = SharedI18n.oldSubHint(planLabel)
    val chooseAnalysesFull: String get() = SharedI18n.chooseAnalysesFull
    fun perStepAnalyses(step: Int): String = SharedI18n.perStepAnalyses(step)
    val tableColDateTime: String get() = SharedI18n.tableColDateTime
    val tableColAi: String get() = SharedI18n.tableColAi
    val tableColType: String get() = SharedI18n.tableColType
    val tableColKey: String get() = SharedI18n.tableColKey
    fun usageEventsHeader(count: Int): String = SharedI18n.usageEventsHeader(count)
    fun moreEventsInLocal(more: Int): String = SharedI18n.moreEventsInLocal(more)
    fun totalScansLifetime(total: Int): String = SharedI18n.totalScansLifetime(total)
    val usageBarTitle: String get() = SharedI18n.usageBarTitle
    val subscriptionTrialMarker: String get() = SharedI18n.subscriptionTrialMarker
    /**
     * from and to are Strings, so the caller formats both dates. The wrapper inserts them in the
     * given order without parsing or reordering.
     */
    fun usageBarPeriodRange(from: String, to: String): String = SharedI18n.usageBarPeriodRange(from, to)
    /**
     * newPackSize comes before dateLabel here, while pendingSwitchNotice below puts the current
     * pack size first. The types differ, so a misordered call fails to compile instead of silently
     * swapping values.
     */
    fun pendingPackSwitchSuffix(newPackSize: Int, dateLabel: String): String =
        SharedI18n.pendingPackSwitchSuffix(newPackSize, dateLabel)
    fun pendingSwitchNotice(currentPackSize: Int, newPackSize: Int, dateLabel: String): String =
        SharedI18n.pendingSwitchNotice(currentPackSize, newPackSize, dateLabel)
    fun trialPackAfterEnd(packSize: Int): String =
        SharedI18n.trialPackAfterEnd(packSize)
    /**
     * Three Ints are forwarded by position: used, trialCap, packLimit. Swapping trialCap and
     * packLimit compiles but presents each limit in the other's place.
     */
    fun usageBarTrialCombined(used: Int, trialCap: Int, packLimit: Int): String =
        SharedI18n.usageBarTrialCombined(used, trialCap, packLimit)
    val subPausedLabel: String get() = SharedI18n.subPausedLabel
    val supportIdCopied: String get() = SharedI18n.supportIdCopied
    /**
     * subPausedUntil and subPausedAutoResume take the same date label but call different builders.
     * Which one a screen shows is the caller's choice.
     */
    fun subPausedUntil(dateLabel: String): String = SharedI18n.subPausedUntil(dateLabel)
    fun subPausedAutoResume(dateLabel: String): String = SharedI18n.subPausedAutoResume(dateLabel)
    val subCanceledLabel: String get() = SharedI18n.subCanceledLabel
    fun subCanceledUntil(dateLabel: String): String = SharedI18n.subCanceledUntil(dateLabel)
    val subCanceledHint: String get() = SharedI18n.subCanceledHint
    val manageSubAndCredits: String get() = SharedI18n.manageSubAndCredits
    /**
     * remaining and bonus are passed separately. This wrapper does not add them together, so any
     * total shown comes from the shared builder.
     */
    fun remainingWithBonus(remaining: Int, bonus: Int): String = SharedI18n.remainingWithBonus(remaining, bonus)
    fun bonusInclusionSuffix(bonus: Int): String = SharedI18n.bonusInclusionSuffix(bonus)
    fun trialInclusionSuffix(trial: Int): String = SharedI18n.trialInclusionSuffix(trial)
    val bonusSectionTitle: String get() = SharedI18n.bonusSectionTitle
    val bonusSectionExplainer: String get() = SharedI18n.bonusSectionExplainer
    fun bonusBundleLabel(credits: Int): String = SharedI18n.bonusBundleLabel(credits)
    fun bonusBalanceLabel(balance: Int): String = SharedI18n.bonusBalanceLabel(balance)
    val bonusBuyBlockedExplainer: String get() = SharedI18n.bonusBuyBlockedExplainer
    val bonusBuyConfirmTitle: String get() = SharedI18n.bonusBuyConfirmTitle
    /**
     * current is the first argument and adding the second. With (20, 50) the shared builder
     * receives 20 as the current value and 50 as the amount being added; no sum is computed here.
     */
    fun bonusBuyConfirmBody(current: Int, adding: Int): String =
        SharedI18n.bonusBuyConfirmBody(current, adding)
    val bonusBuyConfirmYes: String get() = SharedI18n.bonusBuyConfirmYes
    val bonusBuyConfirmNo: String get() = SharedI18n.bonusBuyConfirmNo
    fun bonusPurchasedToast(credits: Int): String = SharedI18n.bonusPurchasedToast(credits)
    val bonusPurchaseFailedToast: String get() = SharedI18n.bonusPurchaseFailedToast
    val billingUnavailableSideload: String get() = SharedI18n.billingUnavailableSideload
    val noAnalysesYetFull: String get() = SharedI18n.noAnalysesYetFull
    val subInstallIdAnon: String get() = SharedI18n.subInstallIdAnon
    /**
     * price is a String, so it arrives already formatted, currency included, from the caller. Only
     * credits is numeric.
     */
    fun paidAnalysesLabel(credits: Int, price: String): String = SharedI18n.paidAnalysesLabel(credits, price)

    val apiKeyHintBYOK: String get() = SharedI18n.apiKeyHintBYOK
    val apiKeyHintRequired: String get() = SharedI18n.apiKeyHintRequired
    val apiKeyHintByokOnly: String get() = SharedI18n.apiKeyHintByokOnly
    val apiKeyLabelOptional: String get() = SharedI18n.apiKeyLabelOptional
    val apiKeyLabelRequired: String get() = SharedI18n.apiKeyLabelRequired
    val byokTestButton: String get() = SharedI18n.byokTestButton
    val byokTestChecking: String get() = SharedI18n.byokTestChecking
    val byokTestValid: String get() = SharedI18n.byokTestValid
    val byokTestInvalid: String get() = SharedI18n.byokTestInvalid
    val byokTestUntestable: String get() = SharedI18n.byokTestUntestable
    val byokDisableCacheLabel: String get() = SharedI18n.byokDisableCacheLabel
    val byokDisableCacheHint: String get() = SharedI18n.byokDisableCacheHint
    val multiDifferentDishesLabel: String get() = SharedI18n.multiDifferentDishesLabel
    val multiDifferentDishesHint: String get() = SharedI18n.multiDifferentDishesHint
    /**
     * These four health texts use the same {svc} substitution as privHealthBody. Each one calls
     * replace on every read, so the fixed name is inserted in whichever language is current.
     */
    val healthCardTitle: String get() = SharedI18n.healthCardTitle.replace("{svc}", "Google Health")
    val healthSyncLabel: String get() = SharedI18n.healthSyncLabel.replace("{svc}", "Google Health")
    val healthSyncHint: String get() = SharedI18n.healthSyncHint.replace("{svc}", "Google Health")
    val healthUnavailable: String get() = SharedI18n.healthUnavailable.replace("{svc}", "Google Health")
    /**
     * days is used both in this confirmation and in photosDeletedCount on the next line. The
     * caller must pass the same number to both for the confirmation and the result to match.
     */
    fun cleanupPhotosOlderConfirm(days: Int): String = SharedI18n.cleanupPhotosOlderConfirm(days)
    fun photosDeletedCount(count: Int, days: Int): String = SharedI18n.photosDeletedCount(count, days)
    /**
     * errorWithMessage embeds msg unchanged. errorUnknown on the next line is the argument-free
     * fallback, and the caller chooses between them when no message is available.
     */
    fun errorWithMessage(msg: String): String = SharedI18n.errorWithMessage(msg)
    val errorUnknown: String get() = SharedI18n.errorUnknown
    val nsDeleteMealsTitle: String get() = SharedI18n.nsDeleteMealsTitle
    val nsDeleteMealsHint: String get() = SharedI18n.nsDeleteMealsHint
    val selectAction: String get() = SharedI18n.selectAction
    /**
     * olderThanDays and nsDeleteOlderConfirm both forward days unchanged to different builders. A
     * days value of 0 is passed on like any other.
     */
    fun olderThanDays(days: Int): String = SharedI18n.olderThanDays(days)
    fun nsDeleteOlderConfirm(days: Int): String = SharedI18n.nsDeleteOlderConfirm(days)
    val nsDeleteAllTitle: String get() = SharedI18n.nsDeleteAllTitle
    val nsDeleteAllConfirm: String get() = SharedI18n.nsDeleteAllConfirm
    /**
     * The deleted count is forwarded as given, with no separate text for zero in this wrapper.
     */
    fun mealsDeletedCount(count: Int): String = SharedI18n.mealsDeletedCount(count)
    val olderThanLabel: String get() = SharedI18n.olderThanLabel
    val deleteAllMeals: String get() = SharedI18n.deleteAllMeals
    val deleteMealsBtn: String get() = SharedI18n.deleteMealsBtn
    val deleteAllCaps: String get() = SharedI18n.deleteAllCaps
    val allOption: String get() = SharedI18n.allOption
    val priv10beServerTitle: String get() = SharedI18n.priv10beServerTitle
    val onbWelcomeBody: String get() = SharedI18n.onbWelcomeBody
    val onbHowItem1: String get() = SharedI18n.onbHowItem1
    val onbHowItem2: String get() = SharedI18n.onbHowItem2
    val onbHowItem3: String get() = SharedI18n.onbHowItem3
    val onbHowItem4: String get() = SharedI18n.onbHowItem4
    val onbNsTitle: String get() = SharedI18n.onbNsTitle
    val onbNsBody: String get() = SharedI18n.onbNsBody
    val onbNsStep1: String get() = SharedI18n.onbNsStep1
    val onbNsStep2: String get() = SharedI18n.onbNsStep2
    val onbNsStep3: String get() = SharedI18n.onbNsStep3
    val onbNsStep4: String get() = SharedI18n.onbNsStep4
    val onbNsStep5: String get() = SharedI18n.onbNsStep5
    val onbNsExample: String get() = SharedI18n.onbNsExample
    val onbScanVerlaufTitle: String get() = SharedI18n.onbScanVerlaufTitle
    val onbStats1: String get() = SharedI18n.onbStats1
    val onbStats2: String get() = SharedI18n.onbStats2
    val onbStats3: String get() = SharedI18n.onbStats3
    val onbStats4: String get() = SharedI18n.onbStats4
    val onbHist1: String get() = SharedI18n.onbHist1
    val onbHist2: String get() = SharedI18n.onbHist2
    val onbHist3: String get() = SharedI18n.onbHist3
    val onbHist4: String get() = SharedI18n.onbHist4
    val onbClosing: String get() = SharedI18n.onbClosing
    val onbLocationToggle: String get() = SharedI18n.onbLocationToggle
    val packagedEmptyWarning: String get() = SharedI18n.packagedEmptyWarning
    val tenbeNightscoutUser: String get() = SharedI18n.tenbeNightscoutUser
    /**
     * used and limit go through in this order, as in tenbeAddonUsage. analysesUsedTotal and
     * analysesUsedByok further down take only used.
     */
    fun analysesUsedOfLimit(used: Int, limit: Int): String = SharedI18n.analysesUsedOfLimit(used, limit)
    val groupScansTitle: String get() = SharedI18n.groupScansTitle
    val groupScansSubtitle: String get() = SharedI18n.groupScansSubtitle
    val groupScansWindowLabel: String get() = SharedI18n.groupScansWindowLabel
    val mealOffsetLabel: String get() = SharedI18n.mealOffsetLabel
    val mealOffsetOff: String get() = SharedI18n.mealOffsetOff
    val mealOffsetHint: String get() = SharedI18n.mealOffsetHint
    val groupCurveDisclaimer: String get() = SharedI18n.groupCurveDisclaimer
    val groupMealPromptTitle: String get() = SharedI18n.groupMealPromptTitle
    /**
     * The minutes value is forwarded as an Int, and the wrapper does not convert it into another
     * unit.
     */
    fun groupMealPromptBody(min: Int): String = SharedI18n.groupMealPromptBody(min)
    val groupMealAddButton: String get() = SharedI18n.groupMealAddButton
    val groupMealNewButton: String get() = SharedI18n.groupMealNewButton
    val carbWarnSettingTitle: String get() = SharedI18n.carbWarnSettingTitle
    val carbWarnSettingSubtitle: String get() = SharedI18n.carbWarnSettingSubtitle
    val carbWarnTitle: String get() = SharedI18n.carbWarnTitle
    /**
     * Two Ints are forwarded positionally to SharedI18n.carbWarnBody, with the limit second.
     * Nothing here compares them, so the warning text is built even if the first is below the
     * limit.
     */
    fun carbWarnBody(g: Int, limit: Int): String = SharedI18n.carbWarnBody(g, limit)
    val carbWarnSend: String get() = SharedI18n.carbWarnSend
    /**
     * Three Ints in the order n, medianG, currentG. The median and current values are both Int, so
     * swapping them compiles but reverses the comparison shown.
     */
    fun carbOutlierHint(n: Int, medianG: Int, currentG: Int): String =
        SharedI18n.carbOutlierHint(n, medianG, currentG)
    val whatsNewTitle: String get() = SharedI18n.whatsNewTitle
    val whatsNewBody: String get() = SharedI18n.whatsNewBody
    val whatsNewFullChangelog: String get() = SharedI18n.whatsNewFullChangelog
    val whatsNewHideForever: String get() = SharedI18n.whatsNewHideForever
    val whatsNewShowSetting: String get() = SharedI18n.whatsNewShowSetting
    val loopShareButtonsSetting: String get() = SharedI18n.loopShareButtonsSetting
    val loopShareButtonsSettingHint: String get() = SharedI18n.loopShareButtonsSettingHint
    val swapSaveBolusButtonsSetting: String get() = SharedI18n.swapSaveBolusButtonsSetting
    val swapSaveBolusButtonsSettingHint: String get() = SharedI18n.swapSaveBolusButtonsSettingHint
    /**
     * groupedScansCount, analysesUsedTotal and analysesUsedByok each forward a single count to
     * their own shared builder.
     */
    fun groupedScansCount(n: Int): String = SharedI18n.groupedScansCount(n)
    fun analysesUsedTotal(used: Int): String = SharedI18n.analysesUsedTotal(used)
    fun analysesUsedByok(used: Int): String = SharedI18n.analysesUsedByok(used)
    val feedbackDeleted: String get() = SharedI18n.feedbackDeleted
    val tapForDetails: String get() = SharedI18n.tapForDetails
    /**
     * stopHint is inserted untouched. Whatever the caller extracts from the AI response appears as
     * is in the message.
     */
    fun aiAnswerIncomplete(stopHint: String): String = SharedI18n.aiAnswerIncomplete(stopHint)
    val aiOnlyStructuredHint: String get() = SharedI18n.aiOnlyStructuredHint
    val noSimilarMeals: String get() = SharedI18n.noSimilarMeals
    fun kcalTotalMealTip(kcal: Int): String = SharedI18n.kcalTotalMealTip(kcal)
    val pressBackAgain: String get() = SharedI18n.pressBackAgain
    /**
     * updateAvailable is the fixed label, and updateAvailableVersion adds the version string. Both
     * are fetched at read time in the current language.
     */
    fun updateAvailableVersion(version: String): String = SharedI18n.updateAvailableVersion(version)
    val tapForDownload: String get() = SharedI18n.tapForDownload
    val nsSetupIntro: String get() = SharedI18n.nsSetupIntro
    val noBgInSelectedMeals: String get() = SharedI18n.noBgInSelectedMeals
    val noBgDataInRangeHint: String get() = SharedI18n.noBgDataInRangeHint
    val noValueShort: String get() = SharedI18n.noValueShort
    val productNotConfigured: String get() = SharedI18n.productNotConfigured
    val nsUse10beHosting: String get() = SharedI18n.nsUse10beHosting
    val nsSubdomainExample: String get() = SharedI18n.nsSubdomainExample
    val nsUrlLabel: String get() = SharedI18n.nsUrlLabel
    val nsApiSecretLabel: String get() = SharedI18n.nsApiSecretLabel
    val categoryPrefix: String get() = SharedI18n.categoryPrefix
    val consistencyTitleGlobal: String get() = SharedI18n.consistencyTitleGlobal
    val allLower: String get() = SharedI18n.allLower
    val exportTitle: String get() = SharedI18n.exportTitle
    val csvExportHeader: String get() = SharedI18n.csvExportHeader
    val shareAnonymousHint: String get() = SharedI18n.shareAnonymousHint
    /**
     * id is a String and is forwarded without formatting or shortening.
     */
    fun entryDeletedPermanent(id: String): String = SharedI18n.entryDeletedPermanent(id)
    val mealDeleted: String get() = SharedI18n.mealDeleted
    val deleteFailed: String get() = SharedI18n.deleteFailed
    /**
     * deleteFailed is the fixed text, and deleteFailedWith embeds the caller's message.
     */
    fun deleteFailedWith(msg: String): String = SharedI18n.deleteFailedWith(msg)
    val topupLabel: String get() = SharedI18n.topupLabel
    val nearbyLocationFallback: String get() = SharedI18n.nearbyLocationFallback
    fun nearbyMealsCount(count: Int): String = SharedI18n.nearbyMealsCount(count)
    /**
     * foods is one preformatted String and carbs an Int. The caller joins the food names; this
     * wrapper does not.
     */
    fun nearbyLatest(foods: String, carbs: Int): String = SharedI18n.nearbyLatest(foods, carbs)

    val tooltipGi: String get() = SharedI18n.tooltipGi
    val tooltipGiDesc: String get() = SharedI18n.tooltipGiDesc
    /**
     * tooltipKcal and tooltipProteinTotal forward the rounded Int the caller supplies. Any
     * rounding happens before the call.
     */
    fun tooltipKcal(value: Int): String = SharedI18n.tooltipKcal(value)
    fun tooltipProteinTotal(value: Int): String = SharedI18n.tooltipProteinTotal(value)

    val aiInfoBanner: String get() = SharedI18n.aiInfoBanner
    val nsCarbCamQuotaBanner: String get() = SharedI18n.nsCarbCamQuotaBanner
    val addPhoto: String get() = SharedI18n.addPhoto
    val choosePhoto: String get() = SharedI18n.choosePhoto
    val photoTypesHint: String get() = SharedI18n.photoTypesHint
    /**
     * confText is passed in as a string, typically one of the confidence labels above. The wrapper
     * does not translate a level into text itself.
     */
    fun aiConfidenceTooltip(confText: String): String = SharedI18n.aiConfidenceTooltip(confText)
    val suggestBigger: String get() = SharedI18n.suggestBigger
    val suggestSmaller: String get() = SharedI18n.suggestSmaller
    val suggestMoreSauce: String get() = SharedI18n.suggestMoreSauce
    val suggestNoRice: String get() = SharedI18n.suggestNoRice
    /**
     * msg is embedded unchanged into a tap-to-close error text; errorShort further down is an
     * independent fixed label.
     */
    fun errorTapToClose(msg: String): String = SharedI18n.errorTapToClose(msg)

    // Scan-Result-Confidence-Badge-Labels
    val confLabelSure: String get() = SharedI18n.confLabelSure
    /**
     * This set continues confLabelSure above and pairs with the confExpl getters below. The labels
     * and explanations are separate keys, fetched one by one.
     */
    val confLabelMedium: String get() = SharedI18n.confLabelMedium
    val confLabelUnsure: String get() = SharedI18n.confLabelUnsure
    val confExplHigh: String get() = SharedI18n.confExplHigh
    val confExplMedium: String get() = SharedI18n.confExplMedium
    val confExplLow: String get() = SharedI18n.confExplLow

    // Compare-Mode-Banner
    val compareAnalysisRunning: String get() = SharedI18n.compareAnalysisRunning

    // DSGVO-Section-Labels
    val privFeedbackLabel: String get() = SharedI18n.privFeedbackLabel
    /**
     * These section labels pair with body texts declared earlier, such as privTreatmentsBody, and
     * with the …BodyFull variants below. A label and its body are fetched independently, so both
     * keys must exist in SharedI18n.
     */
    val privTreatmentsLabel: String get() = SharedI18n.privTreatmentsLabel
    val privFoodsLabel: String get() = SharedI18n.privFoodsLabel
    val privTreatmentDeleteLabel: String get() = SharedI18n.privTreatmentDeleteLabel
    val privOffLabel: String get() = SharedI18n.privOffLabel
    val privUsdaLabel: String get() = SharedI18n.privUsdaLabel
    val privMlKitBarcodeLabel: String get() = SharedI18n.privMlKitBarcodeLabel
    val privMlKitBarcodeBody: String get() = SharedI18n.privMlKitBarcodeBody
    val privMlKitObjectLabel: String get() = SharedI18n.privMlKitObjectLabel
    val privMlKitObjectBody: String get() = SharedI18n.privMlKitObjectBody
    val privRoomDbLabel: String get() = SharedI18n.privRoomDbLabel
    val privRoomDbBody: String get() = SharedI18n.privRoomDbBody
    val privSettingsLabel: String get() = SharedI18n.privSettingsLabel
    val privInstallIdLabel: String get() = SharedI18n.privInstallIdLabel
    /**
     * The …BodyFull getters are distinct keys from the shorter bodies declared earlier. This
     * object does not derive one from the other.
     */
    val privFeedbackBodyFull: String get() = SharedI18n.privFeedbackBodyFull
    val privTreatmentsBodyFull: String get() = SharedI18n.privTreatmentsBodyFull
    val privFoodsBodyFull: String get() = SharedI18n.privFoodsBodyFull
    val privTreatmentDeleteBody: String get() = SharedI18n.privTreatmentDeleteBody
    val privOffBodyFull: String get() = SharedI18n.privOffBodyFull
    val privUsdaBodyFull: String get() = SharedI18n.privUsdaBodyFull
    val privPhotoCacheBodyFull: String get() = SharedI18n.privPhotoCacheBodyFull
    val privSettingsBodyFull: String get() = SharedI18n.privSettingsBodyFull
    val privInstallIdBodyFull: String get() = SharedI18n.privInstallIdBodyFull
    val privByokSectionTitle: String get() = SharedI18n.privByokSectionTitle
    val privByokExplanation: String get() = SharedI18n.privByokExplanation

    val noNightscoutHint: String get() = SharedI18n.noNightscoutHint
    /**
     * page and total are forwarded as given. The wrapper does not add 1, so whether page counts
     * from 0 or 1 is settled between the caller and SharedI18n.photoPagerHint.
     */
    fun photoPagerHint(page: Int, total: Int): String = SharedI18n.photoPagerHint(page, total)
    fun copyAndOpenAaps(carbsG: Int): String = SharedI18n.copyAndOpenAaps(carbsG)
    /**
     * relMin is forwarded as a signed Int with no conversion into hours or clock time in this
     * wrapper.
     */
    fun treatmentTimeLabel(relMin: Int): String = SharedI18n.treatmentTimeLabel(relMin)
    val feedbackItemOk: String get() = SharedI18n.feedbackItemOk
    val feedbackItemError: String get() = SharedI18n.feedbackItemError
    val cacheHitPhashFuzzy: String get() = SharedI18n.cacheHitPhashFuzzy
    val bgGraphCarbCorrectionsTooltip: String get() = SharedI18n.bgGraphCarbCorrectionsTooltip
    val editModeNoteHint: String get() = SharedI18n.editModeNoteHint
    /**
     * The migrated count goes through unchanged, and a count of 0 still produces a toast text from
     * the shared builder.
     */
    fun nsMigrationDoneToast(count: Int): String = SharedI18n.nsMigrationDoneToast(count)
    val placeholderMealCategoryExample: String get() = SharedI18n.placeholderMealCategoryExample
    val placeholderAiModelExample: String get() = SharedI18n.placeholderAiModelExample
    val placeholderNsUsername: String get() = SharedI18n.placeholderNsUsername
    val placeholderEmail: String get() = SharedI18n.placeholderEmail
    val placeholderName: String get() = SharedI18n.placeholderName
    val placeholderApiKey: String get() = SharedI18n.placeholderApiKey

    val purchaseTypeCredit: String get() = SharedI18n.purchaseTypeCredit
    val purchaseTypeBonus: String get() = SharedI18n.purchaseTypeBonus
    val purchaseTypeAdmin: String get() = SharedI18n.purchaseTypeAdmin
    /**
     * remainingOnly takes just the remaining count. remainingWithBonus above is the variant for
     * when a bonus is also shown.
     */
    fun remainingOnly(remaining: Int): String = SharedI18n.remainingOnly(remaining)

    val errorShort: String get() = SharedI18n.errorShort

    // GI-Badges
    val giHigh: String get() = SharedI18n.giHigh
    val giMedium: String get() = SharedI18n.giMedium
    val giLow: String get() = SharedI18n.giLow

    // Verlauf
    val bgCurveTitle: String get() = SharedI18n.bgCurveTitle
    /**
     * date is a String formatted by the caller, and carbs an Int. bgCurveTitle above is the fixed
     * title without these values.
     */
    fun bgCurveHeader(date: String, carbs: Int): String = SharedI18n.bgCurveHeader(date, carbs)
    val absorptionCurveHeader: String get() = SharedI18n.absorptionCurveHeader
    val estimateInParens: String get() = SharedI18n.estimateInParens
    val clockTimeLabel: String get() = SharedI18n.clockTimeLabel
    val dateTimePickerTitle: String get() = SharedI18n.dateTimePickerTitle
    /**
     * grams comes first, then minutes. Both are Int, so a swapped call compiles and shows each
     * number in the other's place.
     */
    fun fpeFromMinutes(grams: Int, minutes: Int): String = SharedI18n.fpeFromMinutes(grams, minutes)
    fun fatTotalTooltip(g: Int): String = SharedI18n.fatTotalTooltip(g)
    fun carbsTotalTooltip(g: Int): String = SharedI18n.carbsTotalTooltip(g)
    val timeRangeAll: String get() = SharedI18n.timeRangeAll
    val categoryAll: String get() = SharedI18n.categoryAll
    /**
     * mapTitleWithCount builds from a count. mapTitle, declared earlier, is the separate fixed
     * key.
     */
    fun mapTitleWithCount(count: Int): String = SharedI18n.mapTitleWithCount(count)

    /**
     * This is the fourth confidence set, distinct from confLabel… and confidence…; each reads its
     * own keys.
     */
    val confLevelSure: String get() = SharedI18n.confLevelSure
    val confLevelMedium: String get() = SharedI18n.confLevelMedium
    val confLevelUnsure: String get() = SharedI18n.confLevelUnsure
    val correctBtn: String get() = SharedI18n.correctBtn
    val userCorrectionsLabel: String get() = SharedI18n.userCorrectionsLabel
    val srcYou: String get() = SharedI18n.srcYou
    val srcAi: String get() = SharedI18n.srcAi

    /* Weekday/weekend pattern. */
    val weekdayPatternTitle: String get() = SharedI18n.weekdayPatternTitle
    val weekdayPatternColWE: String get() = SharedI18n.weekdayPatternColWE
    val weekdayPatternColWeek: String get() = SharedI18n.weekdayPatternColWeek
    val weekdayPatternInfoTitle: String get() = SharedI18n.weekdayPatternInfoTitle
    val weekdayPatternInfoMethod: String get() = SharedI18n.weekdayPatternInfoMethod
    /**
     * Five arguments pass by position. name and unit are Strings, and days, sum and avg are Ints.
     * Swapping two Ints, for example sum and avg, compiles but shows the total where the average
     * belongs.
     */
    fun weekdayPatternInfoBucket(name: String, days: Int, sum: Int, avg: Int, unit: String): String =
        SharedI18n.weekdayPatternInfoBucket(name, days, sum, avg, unit)
    /**
     * higher and lower are both Strings, so reversing them compiles silently. pct is forwarded as
     * the caller computed it, with no calculation here.
     */
    fun weekdayPatternInfoDelta(higher: String, lower: String, pct: Int): String =
        SharedI18n.weekdayPatternInfoDelta(higher, lower, pct)
    val weekdayPatternInfoNotSignificant: String get() = SharedI18n.weekdayPatternInfoNotSignificant
    val relativeLabel: String get() = SharedI18n.relativeLabel
    val barcodeDetectedTitle: String get() = SharedI18n.barcodeDetectedTitle
    val barcodeUseButton: String get() = SharedI18n.barcodeUseButton
    val productFallbackName: String get() = SharedI18n.productFallbackName
    val noPhotosLabel: String get() = SharedI18n.noPhotosLabel

    // Treatment dialog
    val treatmentBolusTitle: String get() = SharedI18n.treatmentBolusTitle
    val treatmentSmbBolusTitle: String get() = SharedI18n.treatmentSmbBolusTitle
    val treatmentInsulin: String get() = SharedI18n.treatmentInsulin
    val treatmentTime: String get() = SharedI18n.treatmentTime
    val treatmentType: String get() = SharedI18n.treatmentType
    val treatmentManual: String get() = SharedI18n.treatmentManual
    val treatmentSmbAutomatic: String get() = SharedI18n.treatmentSmbAutomatic
    val treatmentTempBasalRate: String get() = SharedI18n.treatmentTempBasalRate
    val treatmentAmount: String get() = SharedI18n.treatmentAmount
    val treatmentRate: String get() = SharedI18n.treatmentRate
    val treatmentStart: String get() = SharedI18n.treatmentStart
    val treatmentEnd: String get() = SharedI18n.treatmentEnd
    val treatmentDuration: String get() = SharedI18n.treatmentDuration

    // Settings
    val settingsProAnalyseLabel: String get() = SharedI18n.settingsProAnalyseLabel
    val settingsBgGraphServerCacheLabel: String get() = SharedI18n.settingsBgGraphServerCacheLabel

    // Nightscout test dialog
    val nsTestRowStatus: String get() = SharedI18n.nsTestRowStatus
    val nsTestRowTreatments: String get() = SharedI18n.nsTestRowTreatments
    val nsTestRowEntries: String get() = SharedI18n.nsTestRowEntries
    val nsTestRowWrite: String get() = SharedI18n.nsTestRowWrite

    // View-Meal A/B-Vergleich
    val compareCurrentLabel: String get() = SharedI18n.compareCurrentLabel

    // Feedback editor support toggle
    val supportLabel: String get() = SharedI18n.supportLabel

    // Cooked-Conflict-Hint: KI-Schätzung vs. Datenbank-Wert.
    fun cookedConflictHint(foodName: String, kiCarbsG: Int, dbCarbsG: Int, source: String): String =
        SharedI18n.cookedConflictHint(foodName, kiCarbsG, dbCarbsG, source)
    /**
     * cookedConflictApply and cookedConflictDismiss are the two actions that go with
     * cookedConflictHint, the four-argument builder just above. Like the rest of this object, they
     * are argument-free lookups.
     */
    val cookedConflictApply: String get() = SharedI18n.cookedConflictApply
    val cookedConflictDismiss: String get() = SharedI18n.cookedConflictDismiss

    // Home-Standort
    val restaurantHomeTitle: String get() = SharedI18n.restaurantHomeTitle
    val restaurantHomeHint: String get() = SharedI18n.restaurantHomeHint
    val restaurantHomeSetCurrent: String get() = SharedI18n.restaurantHomeSetCurrent
    val restaurantHomeClear: String get() = SharedI18n.restaurantHomeClear
    val restaurantHomeNotSet: String get() = SharedI18n.restaurantHomeNotSet
    val restaurantHomeRadiusLabel: String get() = SharedI18n.restaurantHomeRadiusLabel
    val restaurantHomeSetOnMap: String get() = SharedI18n.restaurantHomeSetOnMap
    val restaurantHomeMapHint: String get() = SharedI18n.restaurantHomeMapHint

    // Toggle-Beschriftung
    val toggleOn: String get() = SharedI18n.toggleOn
    val toggleOff: String get() = SharedI18n.toggleOff

    // Single-Letter-Abbreviations für Day/Year-Selektoren
    val dayLetterShort: String get() = SharedI18n.dayLetterShort
    val yearLetterShort: String get() = SharedI18n.yearLetterShort
    /**
     * days is its own key, separate from nDays and dayShort. No count is inserted into it.
     */
    val days: String get() = SharedI18n.days

}
