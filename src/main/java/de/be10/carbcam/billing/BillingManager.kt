package de.be10.carbcam.billing

import android.app.Activity
import android.content.Context

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync

import de.be10.carbcam.data.repository.LogRepository
import de.be10.carbcam.data.repository.ToastBus
import de.be10.carbcam.shared.util.ReplacementDirection
import de.be10.carbcam.shared.util.SharedI18n
import de.be10.carbcam.shared.util.SharedPackCatalog
import de.be10.carbcam.util.CarbCamAnalytics
import de.be10.carbcam.util.I18n

import java.util.Collections

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Google Play Billing wrapper.
 *
 * Lifecycle: Application calls [connect] once; UI uses StateFlows. Purchases are forwarded to
 * the server ([BillingBackendClient.verifyGoogle]) for verification.
 *
 * Products:
 *   - SUBS `de.be10.carbcam.sub` with several base plans (see [SharedPackCatalog]).
 *   - INAPP bonus top-up SKUs (see [SharedPackCatalog]).
 */
class BillingManager(
    context: Context,
    private val backendClient: BillingBackendClient,
    private val log: LogRepository?,
    private val installIdProvider: suspend () -> String?,
    private val packageName: String,
    /**
     * Called after a purchase has been verified by the backend. The ViewModel should
     * re-fetch the quota at this point so the UI updates without a manual refresh.
     */
    private val onPurchaseVerified: (suspend () -> Unit)? = null,
    private val toastBus: ToastBus? = null,
) : PurchasesUpdatedListener {

    private val appContext = context.applicationContext

    internal val client: BillingClient = BillingClient.newBuilder(appContext)
        .setListener(this)
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts() // for INAPP bonus consumables
                .build(),
        )
        .build()

    private val _productDetails = MutableStateFlow<ProductDetails?>(null)
    val productDetails: StateFlow<ProductDetails?> = _productDetails.asStateFlow()

    /** True after a [loadProducts] round completes (success or empty). */
    private val _productsLoadAttempted = MutableStateFlow(false)
    val productsLoadAttempted: StateFlow<Boolean> = _productsLoadAttempted.asStateFlow()

    /** Bonus products indexed by their product_id. Empty until [loadProducts] resolves. */
    private val _bonusProductDetails = MutableStateFlow<Map<String, ProductDetails>>(emptyMap())
    val bonusProductDetails: StateFlow<Map<String, ProductDetails>> = _bonusProductDetails.asStateFlow()

    /** True once we've queried and Google has nothing to offer (sideload-mode, region-block, ...). */
    private val _billingUnavailable = MutableStateFlow(false)
    val billingUnavailable: StateFlow<Boolean> = _billingUnavailable.asStateFlow()

    private val _purchaseInProgress = MutableStateFlow(false)
    val purchaseInProgress: StateFlow<Boolean> = _purchaseInProgress.asStateFlow()

    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    /** The active SUBS purchase (PURCHASED state), or null if none. */
    private val _activePurchase = MutableStateFlow<Purchase?>(null)
    val activePurchase: StateFlow<Purchase?> = _activePurchase.asStateFlow()

    /**
     * basePlan_id der AKTUELL aktiven Subscription (z.B. "p25"), null wenn keine.
     */
    private val _activeBasePlanId = MutableStateFlow<String?>(null)
    val activeBasePlanId: StateFlow<String?> = _activeBasePlanId.asStateFlow()

    /**
     * true wenn die aktuelle Subscription eine Trial-Phase hat.
     */
    private val _activeIsTrial = MutableStateFlow(false)
    val activeIsTrial: StateFlow<Boolean> = _activeIsTrial.asStateFlow()

    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * In-Memory dedup for purchase tokens. Restore() reports the same active
     * purchase on every connect, the launch-purchase-callback can fire
     * multiple times — without this we'd verify the same token N times and
     * race on state writes.
     */
    private val verifiedTokens = Collections.synchronizedSet(mutableSetOf<String>())

    /** basePlanId of the in-flight purchase, if launched. */
    private var pendingBasePlanId: String? = null

    fun connect(onReady: () -> Unit = {}) {
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    log?.info("BillingManager: connected")
                    // loadProducts runs before restore in the same coroutine. restore's
                    // handlePurchase falls back to the first loaded offer for the basePlanId, and
                    // isTrialOffer reads _productDetails.
                    scope.launch {
                        loadProducts()
                        restore()
                    }
                    // This runs straight after setup succeeds, before products or restore have
                    // finished.
                    onReady()
                } else {
                    log?.warn("BillingManager: setup failed code=${result.responseCode} msg=${result.debugMessage}")
                }
            }

            override fun onBillingServiceDisconnected() {
                // Nothing reconnects here. Later calls wait up to 2s for isReady, then give up.
                log?.warn("BillingManager: disconnected — will retry on next op")
            }
        })
    }

    /**
     * Queries SUBS de.be10.carbcam.sub plus the INAPP bonus products, each in
     * a separate query.
     */
    suspend fun loadProducts() {
        // Wait up to 2s for client to be ready (in case connect+loadProducts race)
        var waitedMs = 0
        // Polls at most 20 times at 100ms. waitedMs counts only the delays.
        while (!client.isReady && waitedMs < 2000) {
            delay(100)
            waitedMs += 100
        }
        if (!client.isReady) {
            log?.warn("BillingManager: loadProducts skipped — client not ready after ${waitedMs}ms")
            // This is set even when skipped, so the UI can leave its loading state.
            // billingUnavailable stays unchanged.
            _productsLoadAttempted.value = true
            return
        }

        // ─── SUBS ──────────────────────────────────────────────────────────
        val subParams = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("de.be10.carbcam.sub")
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                ),
            )
            .build()

        val subResult = client.queryProductDetails(subParams)
        val subPd =
            if (subResult.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                subResult.productDetailsList?.firstOrNull()
            } else {
                log?.warn("BillingManager: queryProducts(SUBS) code=${subResult.billingResult.responseCode}")
                null
            }
        // A missing or failed SUBS result keeps any earlier _productDetails value.
        if (subPd != null) {
            _productDetails.value = subPd
            val offers = subPd.subscriptionOfferDetails?.map { "${it.basePlanId}/${it.offerId ?: "-"}" }
            log?.info("BillingManager: loaded sub product with offers=$offers")
        } else {
            log?.warn("BillingManager: sub product de.be10.carbcam.sub not configured in Play Console")
        }

        // ─── INAPP bonus products ─────────────────────────────────────────
        val inappParams = QueryProductDetailsParams.newBuilder()
            .setProductList(
                SharedPackCatalog.bonusProductIds.map { skuId ->
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(skuId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                },
            )
            .build()
        val inappResult = client.queryProductDetails(inappParams)
        val bonusPds =
            if (inappResult.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                inappResult.productDetailsList ?: emptyList()
            } else {
                log?.warn("BillingManager: queryProducts(INAPP) code=${inappResult.billingResult.responseCode}")
                emptyList<ProductDetails>()
            }
        // An empty or failed INAPP query keeps the previously loaded map rather than clearing it.
        if (bonusPds.isNotEmpty()) {
            _bonusProductDetails.value = bonusPds.associateBy { it.productId }
            log?.info("BillingManager: loaded bonus products=${bonusPds.map { it.productId }}")
        }

        // "Billing unavailable" only when both queries returned OK but without any product.
        // Errored queries are treated as transient, not as a policy block.
        val subsOk = subResult.billingResult.responseCode == BillingClient.BillingResponseCode.OK
        val inappOk = inappResult.billingResult.responseCode == BillingClient.BillingResponseCode.OK
        // An errored query never sets this flag, and a later successful round can clear it again.
        // Example: SUBS OK with no product, INAPP OK with an empty list gives true. SUBS OK with
        // no product, INAPP failing gives false.
        _billingUnavailable.value = subsOk && inappOk && subPd == null && bonusPds.isEmpty()
        if (_billingUnavailable.value) {
            log?.warn("BillingManager: billing unavailable — both SUBS+INAPP queries returned empty (sideload?)")
        }
        _productsLoadAttempted.value = true
    }

    /**
     * Launches switch/replace flow if active sub exists, else fresh-purchase.
     *
     * Plan-Switch via [queryActiveSubPurchase]: wir fragen Play Billing direkt
     * ab statt uns auf den Backend-Verify-Pfad zu verlassen.
     */
    fun launchBillingFlow(activity: Activity, basePlanId: String) {
        // Only SUBS details are required. Product details are read once here, before the coroutine
        // starts.
        val pd = _productDetails.value
        if (pd == null) {
            _lastError.value = "Products not loaded yet"
            return
        }
        // Both are set before the coroutine starts. On success they stay set until
        // onPurchasesUpdated or a verify completes.
        _purchaseInProgress.value = true
        pendingBasePlanId = basePlanId

        scope.launch {
            // Query gegen Play Billing; Fallback auf _activePurchase falls Query null zurückgibt.
            val activeFromPlay = queryActiveSubPurchase()
            // A failed or empty Play query falls back to the last purchase this instance has seen.
            val activeSub = activeFromPlay ?: _activePurchase.value

            // With an active sub, prefer the plain base offer (no offerId) of the plan.
            val offer = if (activeSub != null) {
                // When replacing, the plan's plain base offer is preferred. Any offer of that plan
                // is the fallback.
                pd.subscriptionOfferDetails
                    ?.firstOrNull { it.basePlanId == basePlanId && it.offerId.isNullOrEmpty() }
                    ?: pd.subscriptionOfferDetails?.firstOrNull { it.basePlanId == basePlanId }
            } else {
                // Without an active sub, the first offer listed for the plan is used, in Play's
                // list order.
                pd.subscriptionOfferDetails?.firstOrNull { it.basePlanId == basePlanId }
            }
            // All in-flight state is cleared so the UI does not stay in progress.
            if (offer == null) {
                _lastError.value = "Base plan $basePlanId not found"
                _purchaseInProgress.value = false
                pendingBasePlanId = null
                log?.warn("BillingManager: basePlan $basePlanId not in offers")
                return@launch
            }

            val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(pd)
                .setOfferToken(offer.offerToken)
                .build()

            val flowBuilder = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(listOf(productParams))

            // Update params need the old token. An empty token launches the flow like a fresh
            // purchase.
            if (activeSub != null && activeSub.purchaseToken.isNotEmpty()) {
                // User hat schon eine Sub. Gleiche Paketgröße wie die aktive:
                // Kauf ohne Replace-Parameter. Sonst Plan-Switch mit Replace.
                val activePlanId = _activeBasePlanId.value
                // An unknown or unmapped active plan becomes size 0, which never counts as
                // same-band and selects WITH_TIME_PRORATION below.
                val activePlanSize = activePlanId
                    ?.let { SharedPackCatalog.packSizeFromGoogleBasePlanId(it) }
                    ?: 0
                val targetPlanSize = SharedPackCatalog.packSizeFromGoogleBasePlanId(basePlanId)
                // True only when both plan ids map to the same positive size. In that case no
                // SubscriptionUpdateParams are set.
                val sameBandRenewal = activePlanSize > 0 && activePlanSize == targetPlanSize

                if (!sameBandRenewal) {
                    val isTrialActive = _activeIsTrial.value
                    val direction = SharedPackCatalog.replacementDirection(activePlanSize, targetPlanSize)

                    // Replacement-mode-Matrix:
                    // - Unbekannte aktive Größe: WITH_TIME_PRORATION
                    // - Trial + UPGRADE: CHARGE_FULL_PRICE
                    // - Trial sonst: WITHOUT_PRORATION
                    // - Paid + DOWNGRADE: DEFERRED
                    // - Paid sonst: CHARGE_PRORATED_PRICE
                    val replacementMode = when {
                        // The first matching branch wins. With an unknown active size, trial state
                        // and direction are never looked at.
                        activePlanSize <= 0 -> BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION
                        isTrialActive && direction == ReplacementDirection.UPGRADE -> BillingFlowParams.SubscriptionUpdateParams.ReplacementMode
                            .CHARGE_FULL_PRICE
                        isTrialActive -> BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITHOUT_PRORATION
                        direction == ReplacementDirection.DOWNGRADE -> BillingFlowParams.SubscriptionUpdateParams.ReplacementMode
                            .DEFERRED
                        else -> BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.CHARGE_PRORATED_PRICE
                    }
                    log?.info("BillingManager: plan-change replace ${activePlanId ?: "?"}($activePlanSize) -> $basePlanId($targetPlanSize) mode=$replacementMode trial=$isTrialActive oldToken=${activeSub.purchaseToken.take(12)}…")

                    val updateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                        .setOldPurchaseToken(activeSub.purchaseToken)
                        .setSubscriptionReplacementMode(replacementMode)
                        .build()
                    flowBuilder.setSubscriptionUpdateParams(updateParams)
                }
            }

            // Zurück auf Main-Thread für launchBillingFlow.
            val result = withContext(Dispatchers.Main) {
                client.launchBillingFlow(activity, flowBuilder.build())
            }
            // On OK, nothing is reset here. _purchaseInProgress is cleared by onPurchasesUpdated.
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                _purchaseInProgress.value = false
                pendingBasePlanId = null
                _lastError.value = SharedI18n.purchaseFailedWithCode(result.responseCode)
                log?.warn("BillingManager: launch code=${result.responseCode} msg=${result.debugMessage}")
            }
        }
    }

    /**
     * Fragt Play Billing nach dem aktuellen SUBS-Purchase: Productid
     * de.be10.carbcam.sub mit state=PURCHASED. Liefert null, wenn der Client
     * nicht bereit ist oder die Abfrage fehlschlägt.
     */
    private suspend fun queryActiveSubPurchase(): Purchase? {
        var waited = 0
        // Same 2s readiness wait as loadProducts, but on timeout it returns null instead of
        // marking anything.
        while (!client.isReady && waited < 2000) { delay(100); waited += 100 }
        if (!client.isReady) {
            log?.warn("BillingManager: queryActiveSubPurchase — client not ready")
            return null
        }
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build()
        val result = client.queryPurchasesAsync(params)
        if (result.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            log?.warn("BillingManager: queryActiveSubPurchase failed code=${result.billingResult.responseCode}")
            return null
        }
        // Aktive Sub finden → PURCHASED, isAcknowledged egal.
        for (p in result.purchasesList) {
            // The first PURCHASED entry for the sub wins. PENDING entries are skipped.
            if (p.purchaseState == Purchase.PurchaseState.PURCHASED &&
                p.products.contains("de.be10.carbcam.sub")) {
                return p
            }
        }
        return null
    }

    fun launchBonusPurchase(activity: Activity, bonusProductId: String) {
        val pd = _bonusProductDetails.value[bonusProductId]
        if (pd == null) {
            _lastError.value = "Bonus product $bonusProductId not loaded"
            log?.warn("BillingManager: launchBonusPurchase — product $bonusProductId not available")
            return
        }
        // There is no thread switch here, unlike the subscription flow, so launchBillingFlow runs
        // on the caller's thread. pendingBasePlanId is not touched.
        _purchaseInProgress.value = true
        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(pd)
            .build()
        val flowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productParams))
            .build()
        val result = client.launchBillingFlow(activity, flowParams)
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            _purchaseInProgress.value = false
            _lastError.value = SharedI18n.purchaseFailedWithCode(result.responseCode)
            log?.warn("BillingManager: bonus launch code=${result.responseCode} msg=${result.debugMessage}")
        }
    }

    /**
     * Queries current SUBS and INAPP purchases and hands each one to [handlePurchase].
     */
    suspend fun restore(userInitiated: Boolean = false) {
        // Wait for client readiness
        var waitedMs = 0
        while (!client.isReady && waitedMs < 2000) {
            delay(100)
            waitedMs += 100
        }
        if (!client.isReady) {
            log?.warn("BillingManager: restore skipped — client not ready after ${waitedMs}ms")
            // On timeout no state is changed, and unconsumed bonus purchases wait for the next
            // restore.
            return
        }

        // ─── 1. SUBS purchases (active subscriptions) ─────────────────────
        val subParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build()
        val subResult = client.queryPurchasesAsync(subParams)
        if (subResult.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            log?.warn("BillingManager: restore query failed code=${subResult.billingResult.responseCode}")
        } else {
            for (purchase in subResult.purchasesList) {
                // userInitiated only controls toasts. Whether the plan is written optimistically
                // depends on pendingBasePlanId.
                handlePurchase(purchase, userInitiated = userInitiated)
            }
            log?.info("BillingManager: restored ${subResult.purchasesList.size} sub(s)")
        }

        // ─── 2. INAPP purchases (unconsumed bonus top-ups) ────────────────
        // Unconsumed bonus purchases are picked up again here and sent for crediting.
        val inappParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build()
        val inappResult = client.queryPurchasesAsync(inappParams)
        if (inappResult.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            if (inappResult.purchasesList.isNotEmpty()) {
                log?.info("BillingManager: restored ${inappResult.purchasesList.size} unconsumed INAPP purchase(s)")
            }
            for (purchase in inappResult.purchasesList) {
                handlePurchase(purchase, userInitiated = userInitiated)
            }
        } else {
            log?.warn("BillingManager: restore INAPP query failed code=${inappResult.billingResult.responseCode}")
        }
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        // This is cleared for every result code, including OK with a null purchase list.
        _purchaseInProgress.value = false
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // If OK arrives with a null list, pendingBasePlanId stays set.
                purchases?.forEach { handlePurchase(it, userInitiated = true) }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                pendingBasePlanId = null
                log?.info("BillingManager: user cancelled")
            }
            // pendingBasePlanId is kept here. The restore that follows then sends the pending plan
            // for the already-owned sub, unless its token was already handled.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                _lastError.value = SharedI18n.purchaseAlreadySubscribed
                scope.launch { restore(userInitiated = true) }
            }
            else -> {
                pendingBasePlanId = null
                _lastError.value = SharedI18n.purchaseFailedWithCode(result.responseCode)
                log?.warn("BillingManager: purchase failed code=${result.responseCode} msg=${result.debugMessage}")
            }
        }
    }

    /**
     * Gatekeeper for every purchase report, from restore or the purchase callback. Only PURCHASED
     * purchases get past it, and each token only once per instance. Bonus SKUs branch off to
     * handleBonusPurchase. Subscriptions are verified by the backend, then acknowledged.
     */
    private fun handlePurchase(purchase: Purchase, userInitiated: Boolean = false) {
        // PENDING purchases return before the token is added to verifiedTokens, so the same
        // purchase is handled once a later report shows it as PURCHASED.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            log?.info("BillingManager: skip non-PURCHASED state=${purchase.purchaseState}")
            return
        }
        // In-memory dedup. restore() reports the same purchases repeatedly.
        if (!verifiedTokens.add(purchase.purchaseToken)) {
            log?.info("BillingManager: skip duplicate handlePurchase token=${purchase.purchaseToken.take(12)}…")
            return
        }

        // ─── INAPP bonus product? ───
        val bonusProductId = purchase.products.firstOrNull { SharedPackCatalog.creditsFromBonusProductId(it) > 0 }
        // Any product of the purchase that maps to positive credits makes it a bonus purchase. All
        // others take the subscription path.
        if (bonusProductId != null) {
            handleBonusPurchase(purchase, bonusProductId)
            return
        }

        // ─── SUBS purchase (existing path) ───
        // Ein Purchase gilt als "vom User gekauft", wenn gerade ein Kaufdialog
        // mit pendingBasePlanId läuft. Restore-fetches kommen ohne pendingBasePlanId.
        val isUserInitiatedPurchase = pendingBasePlanId != null
        // Order of choice: the pending plan, then the active plan, then the first loaded offer.
        val requestBasePlanId = verifyInputBasePlanId()
        // The token is already in verifiedTokens, so this purchase is not retried by this
        // instance.
        if (requestBasePlanId == null) {
            log?.warn("BillingManager: cannot determine basePlanId for purchase token=${purchase.purchaseToken.take(12)}")
            return
        }
        // Clear any stale error on purchase — verifyToken may still override.
        _lastError.value = null

        // Optimistic UI: show user's intended purchase immediately.
        // Backend response is authoritative; we overwrite below when the server
        // echoes its own productId / monthlyLimit.
        val previousActiveBasePlanId = _activeBasePlanId.value
        // previousActiveBasePlanId is read before this optimistic write. If the two were swapped,
        // planWasReplaced would compare the requested plan with itself for user purchases.
        _activePurchase.value = purchase
        if (isUserInitiatedPurchase) {
            _activeBasePlanId.value = requestBasePlanId
            _activeIsTrial.value = isTrialOffer(requestBasePlanId)
        }

        scope.launch {
            // installId may be null; the backend then gets an empty install_id.
            val installId = installIdProvider()
            val response = backendClient.verifyGoogle(
                installId = installId.orEmpty(),
                purchaseToken = purchase.purchaseToken,
                basePlanId = requestBasePlanId,
                packageName = packageName,
            )
            log?.info("BillingManager: verified install=$installId reqPlan=$requestBasePlanId ok=${response?.ok} status=${response?.status} trial=${response?.isTrial} serverLimit=${response?.monthlyLimit} serverProduct=${response?.productId}")
            // Kein Ergebnis (transienter Fehler) → Token freigeben, damit der
            // nächste Restore einen zweiten Versuch startet.
            if (response == null) {
                // Only a null response releases the token. A non-null response, ok or not, keeps
                // it marked, so that purchase is not re-verified by this instance.
                verifiedTokens.remove(purchase.purchaseToken)
                log?.warn("BillingManager: verify transient-fail, token released for retry", "token=${purchase.purchaseToken.take(12)}…")
                return@launch
            }

            // Derive the applied plan from the server's echoed productId or
            // monthlyLimit, falling back to the requested basePlanId.
            val effectiveBasePlanId: String = run {
                // When the backend echoes an Apple productId, map it via the Apple→Tier table.
                val fromProduct = response.productId
                    ?.let(SharedPackCatalog::packSizeFromAppleProductId)
                    ?.takeIf { it > 0 }
                    ?.let(SharedPackCatalog::googleBasePlanIdFor)
                // The plan is taken from the Apple productId first, then from the monthlyLimit. A
                // value of 0 or below at either step falls through to requestBasePlanId.
                if (fromProduct != null) return@run fromProduct
                response.monthlyLimit
                    ?.takeIf { it > 0 }
                    ?.let(SharedPackCatalog::sizeFromMonthlyLimit)
                    ?.takeIf { it > 0 }
                    ?.let(SharedPackCatalog::googleBasePlanIdFor)
                    ?: requestBasePlanId
            }

            // A first activation, with no previous plan, never counts as a replacement.
            val planWasReplaced = previousActiveBasePlanId != null &&
                previousActiveBasePlanId != effectiveBasePlanId

            // Authoritative active plan = what the server just confirmed. Also
            // corrects the optimistic state when the server overrode.
            if (response.ok) {
                if (effectiveBasePlanId != _activeBasePlanId.value) {
                    log?.info("BillingManager: active basePlanId ${_activeBasePlanId.value} → $effectiveBasePlanId (server)")
                }
                _activeBasePlanId.value = effectiveBasePlanId
                _activeIsTrial.value = response.isTrial == true
            }

            // Backend says the sub is not active (cancelled, expired).
            // Clear stale local state so the UI stops claiming the old plan.
            if (!response.ok) {
                // Errors are matched by substring. A null error becomes "" and clears nothing.
                val err = response.error ?: ""
                if (err.contains("subscription_not_active") ||
                    err.contains("SUBSCRIPTION_STATE_CANCELED") ||
                    err.contains("SUBSCRIPTION_STATE_EXPIRED")) {
                    log?.warn("BillingManager: stale local basePlan cleared", "wasBasePlan=${_activeBasePlanId.value} reason=$err")
                    _activeBasePlanId.value = null
                    _activePurchase.value = null
                    _activeIsTrial.value = false
                }
            }

            // This is reached for any non-null response. After a null response the pending plan is
            // kept for the retry.
            pendingBasePlanId = null

            // Acknowledge if not yet acked
            if (!purchase.isAcknowledged) {
                // This runs for any non-null response, ok or not, once the purchase is not yet
                // acknowledged. The ack result is only logged.
                val ack = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                val ackResult = client.acknowledgePurchase(ack)
                log?.info("BillingManager: ack code=${ackResult.responseCode}")
            }

            // Notify listeners (usually the ViewModel) so the quota label updates immediately.
            onPurchaseVerified?.invoke()

            // Purchase-funnel: emit nur wenn die Verifikation tatsächlich OK war.
            if (response.ok) {
                val monthly = effectiveBasePlanId
                val packSize = SharedPackCatalog.packSizeFromGoogleBasePlanId(monthly)
                // An unmapped plan gives size 0, which is reported as null.
                CarbCamAnalytics.logPurchaseCompleted(monthly, packSize.takeIf { it > 0 })
                // Toast nur bei user-initiierten Käufen, nicht beim stillen Restore.
                if (userInitiated) {
                    // A replacement and a first activation get different toasts. Durations are in
                    // milliseconds.
                    val limit = SharedPackCatalog.monthlyLimitForSize(packSize)
                    val msg = if (planWasReplaced) I18n.subscriptionChangedToast(limit) else I18n.subscriptionActivatedToast(limit)
                    toastBus?.show("ok", msg, 6_000)
                }
            } else if (userInitiated && response.error == "cross_store_active") {
                // Cross-store collision — user has an active subscription on the
                // other store; surface a clear error.
                val other = response.activeProvider
                    ?.replaceFirstChar { c -> c.uppercase() }
                    ?.takeIf { it.isNotBlank() } ?: "Apple"
                // A null or blank activeProvider falls back to "Apple". Otherwise its first
                // character is upper-cased.
                toastBus?.show(
                    "warn",
                    I18n.crossStoreActiveError(other),
                    8_000,
                )
            } else if (userInitiated && response.error == "concurrent_subscription_active") {
                // Backend rejected because another subscription is already active.
                toastBus?.show(
                    "warn",
                    I18n.concurrentSubscriptionActiveError,
                    8_000,
                )
            }
        }
    }

    /**
     * Verifies a Google BONUS purchase, then consumes it so it can be repurchased.
     * The purchase is only consumed after the server confirmed the credit.
     */
    private fun handleBonusPurchase(purchase: Purchase, bonusProductId: String) {
        // Optimistic dedup already added token above. On a transient failure we
        // remove it again so the next restore gets a second credit attempt.
        _lastError.value = null
        scope.launch {
            val installId = installIdProvider()
            val response = backendClient.verifyGoogleBonus(
                installId = installId.orEmpty(),
                purchaseToken = purchase.purchaseToken,
                bonusProductId = bonusProductId,
                packageName = packageName,
            )
            log?.info("BillingManager: bonus-verified install=$installId product=$bonusProductId ok=${response?.ok} credits=${response?.creditsAdded} balance=${response?.bonusBalance} alreadyCredited=${response?.alreadyCredited}")
            if (response == null) {
                // There is no return here. A null response falls through: shouldConsume is false,
                // quota is refreshed, and the failure toast is shown.
                verifiedTokens.remove(purchase.purchaseToken)
                log?.warn("BillingManager: bonus verify transient-fail, token released for retry", "token=${purchase.purchaseToken.take(12)}…")
            }

            // Consume only when the server has confirmed the credit (or confirmed
            // an earlier credit). Otherwise the SKU stays purchased and we'll
            // try again next launch via queryPurchasesAsync(INAPP).
            val shouldConsume = (response?.ok == true) || (response?.alreadyCredited == true)
            // Consuming a purchase the server has not credited would lose the payment. Unconsumed,
            // it comes back through restore's INAPP query.
            if (shouldConsume) {
                val consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                // The consume result is only logged. If consuming fails, the token stays in
                // verifiedTokens here, and only a new instance's restore sends it again.
                val consumeResult = client.consumePurchase(consumeParams)
                log?.info("BillingManager: bonus consume code=${consumeResult.billingResult.responseCode}")
            }

            // Refresh quota in ViewModel so balance ticks up immediately.
            onPurchaseVerified?.invoke()

            // Bonus-Kauf-Bestätigung nur, wenn tatsächlich Credits vergeben wurden.
            // "alreadyCredited"-Pfade ohne neue Credits zeigen keinen Erfolgs-Toast.
            if (response?.ok == true && response.creditsAdded > 0) {
                // A response with ok and creditsAdded 0, such as an alreadyCredited result, shows
                // no toast at all.
                toastBus?.show(
                    "ok",
                    I18n.bonusPurchasedToast(response.creditsAdded),
                    6_000,
                )
            } else if (response?.error == "bonus_balance_not_zero") {
                // Bonus-Kauf trotz Balance>0: keine Credits vergeben, das erklären statt "Failed".
                toastBus?.show(
                    "warn",
                    I18n.bonusBuyBlockedExplainer,
                    8_000,
                )
            } else if (response == null || !response.ok) {
                toastBus?.show(
                    "warn",
                    I18n.bonusPurchaseFailedToast,
                    6_000,
                )
            }
        }
    }

    /**
     * Returns the basePlanId sent for verification: the pending one, else the
     * active one, else the first offer's basePlanId.
     */
    private fun verifyInputBasePlanId(): String? {
        // The pending plan outranks the active one, so a plan switch is verified under the new id.
        pendingBasePlanId?.let { return it }
        _activeBasePlanId.value?.let { return it }
        val pd = _productDetails.value ?: return null
        val offers = pd.subscriptionOfferDetails ?: return null
        // With no offers the caller drops the purchase.
        if (offers.isEmpty()) return null
        return offers[0].basePlanId
    }

    /**
     * Returns true if this basePlan's offer carries the "trial" keyword in its
     * offer_id.
     */
    private fun isTrialOffer(basePlanId: String): Boolean {
        val pd = _productDetails.value ?: return false
        val offers = pd.subscriptionOfferDetails ?: return false
        val offer = offers.firstOrNull { it.basePlanId == basePlanId } ?: return false
        // Only the first offer of the plan is checked. A plan without an offerId never counts as
        // trial.
        val offerId = offer.offerId ?: return false
        return offerId.contains("trial", ignoreCase = true)
    }

    fun close() {
        // Cancelling the scope also stops any verify, ack or consume still running. Unconsumed
        // bonus purchases come back through the next instance's restore.
        client.endConnection()
        scope.cancel()
    }
}
