/*
 * Renders the subscription screen: a status card that is always shown, then, depending on
 * `showMode`, either the manage, subscribe and top-up controls or the purchase and usage history,
 * and finally a refresh button. Subscription state comes from the repository's StateFlow, while
 * settings and usage events come from stores on the app container. On entry, a one-time effect
 * refreshes the status and loads the pack config, which overrides the stepper and price defaults.
 * Each purchase action launches a repository call in the composition scope and sets a loading key.
 * When the call yields a URL, the action opens it with an ACTION_VIEW intent. Private helpers draw
 * the badge, the section headers and the history rows.
 */
package de.be10.carbcam.ui.subscription

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.be10.carbcam.CarbCamApp
import de.be10.carbcam.shared.api.BonusBundleConfig
import de.be10.carbcam.shared.api.PurchaseEntry
import de.be10.carbcam.shared.api.SubscriptionInfo
import de.be10.carbcam.shared.util.SharedUsageEvent
import de.be10.carbcam.ui.components.CarbCamCard
import de.be10.carbcam.ui.components.CarbCamPrimaryButton
import de.be10.carbcam.ui.components.CarbCamSecondaryButton
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n
import de.be10.carbcam.util.formatLocalDate
import kotlinx.coroutines.launch
import java.util.Locale
import de.be10.carbcam.data.prefs.UsageType
import androidx.compose.ui.text.style.TextAlign
import de.be10.carbcam.util.formatLocalDateTime

/**
 * `showMode` picks the lower sections. "manage" shows the manage card, the subscribe stepper and
 * the top-up section. "history" shows purchase and usage history. Any other value leaves only the
 * status card and the refresh button. `onBack` is only invoked from the back arrow in the top bar;
 * the screen does not navigate anywhere itself.
 */
@Composable
fun SubscriptionScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    showMode: String = "manage",
) {
    val ctx = LocalContext.current
    // The cast assumes the application class is CarbCamApp; any other application class throws
    // ClassCastException here. `remember` keeps the cast from being repeated on every
    // recomposition. The container reached through `app` supplies every repository and store this
    // screen reads.
    val app = remember { ctx.applicationContext as CarbCamApp }

    // collectAsState without an initial value only compiles for a StateFlow, so `sub` always has a
    // current value and is never null. The next two sources are plain flows: settings starts as
    // null and usage events start as an empty list until their first emission.
    val sub by app.container.subscriptionRepository.subscription.collectAsState()
    val settings by app.container.settingsStore.data.collectAsState(initial = null)
    val usageEvents by app.container.usageHistoryStore.events.collectAsState(initial = emptyList())

    // Coroutines launched from this scope are cancelled when the screen leaves composition. A
    // checkout or refresh still in flight at that moment never reaches its line that clears the
    // loading flag, but that flag is discarded together with the screen.
    val scope = rememberCoroutineScope()
    // `refreshing` only drives the bottom refresh button. `portalLoading` only drives the portal
    // button. Every other action shares `checkoutLoading`.
    var refreshing by remember { mutableStateOf(false) }
    var portalLoading by remember { mutableStateOf(false) }
    // Holds the key of the action in progress: "refresh", "packs", "topup" or "topup-refresh", or
    // null when idle. Each button compares against its own key, so only the button that started
    // the call shows a spinner. Because one variable holds the key, starting a second action
    // replaces the first key.
    var checkoutLoading by remember { mutableStateOf<String?>(null) }

    // These are the stepper defaults. The stepper moves in steps of 5, starts at 15 and stops at
    // 1000. The config fetch below can overwrite `packStep` and `packMax`, but nothing in this
    // file assigns `packStepFrom`, so it stays 15.
    var packStep by remember { mutableStateOf(5) }
    var packStepFrom by remember { mutableStateOf(15) }
    var packMax by remember { mutableStateOf(1000) }
    // The price per analysis in cents, taken from the pack config. While it is null, the monthly
    // price falls back to `sub.subscriptionPriceCents`.
    var configPricePerAnalysisCents by remember { mutableStateOf<Int?>(null) }
    // Bonus bundles from the pack config. The list stays empty when the config has none or the
    // fetch fails.
    var bonusBundles by remember { mutableStateOf<List<BonusBundleConfig>>(emptyList()) }

    // Keyed on Unit, so this runs once each time the screen enters composition. The two calls sit
    // in separate runCatching blocks, so a failing status refresh does not skip the config fetch.
    // Any exception is swallowed and the defaults above stay in place.
    LaunchedEffect(Unit) {
        runCatching { app.container.subscriptionRepository.refreshStatus() }
        runCatching {
            // A null config, or a failed fetch, leaves every default untouched.
            val cfg = app.container.subscriptionRepository.fetchPackConfig()
            if (cfg != null) {
                cfg.packs?.let { p ->
                    if (p.step > 0) packStep = p.step
                    // Only positive values override the defaults. For example, a config step of 0
                    // keeps the step at 5, and a max of -1 keeps the max at 1000.
                    if (p.max > 0)  packMax  = p.max
                }
                // A price of zero or below leaves the value null, so the fallback price from `sub`
                // is used instead.
                if (cfg.price_per_analysis > 0) configPricePerAnalysisCents = cfg.price_per_analysis
                // A null list keeps whatever list was already stored, instead of clearing it.
                cfg.bonus_bundles?.let { bonusBundles = it }
            }
        }
    }

    settings // read here so the screen recomposes when settings change
    // This flag is true when the bonus flag is set, or when the plan is "tenbe" and active. For
    // example, an inactive "tenbe" plan without the bonus gives false, and the status card then
    // falls through to the hosting label below.
    val is10bePaid = sub.is_10be_bonus || (sub.isActive() && sub.plan == "tenbe")

    // The outer column keeps the top bar fixed. Only the content column beneath it scrolls.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(CarbCamColors.background),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(CarbCamColors.surface)
                .padding(horizontal = 8.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This is a 40dp tap target with no ripple. Passing `indication = null` requires an
            // explicit interaction source, which is remembered so it survives recomposition.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onBack,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = I18n.back,
                    tint = CarbCamColors.textSecondary,
                )
            }
            Spacer(Modifier.size(4.dp))
            // Kotlin's `uppercase()` without an argument is locale-invariant, so the title is
            // upper-cased the same way as the section headers, which pass Locale.ROOT explicitly.
            Text(
                text = I18n.subscriptionPayment.uppercase(),
                color = CarbCamColors.accentGreen,
                fontSize = 14.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 1.5.sp,
            )
        }

        // The padding comes after verticalScroll, so it scrolls with the content instead of
        // framing the viewport. The cards are spaced 12dp apart.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // ── Card 1: Status ─────────────────────────────────────────────
            CarbCamCard {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f).padding(end = 8.dp)) {
                        // Branch order matters. The 10be case is checked first, so an active
                        // "tenbe" plan gets the Nightscout-user label. An inactive "tenbe" plan
                        // gets the hosting label. Any other non-blank plan except "free", such as
                        // "packs", counts as an analyses pack. A "free" or blank plan shows no
                        // subscription.
                        val planName = when {
                            is10bePaid -> I18n.tenbeNightscoutUser
                            sub.plan == "tenbe" -> "10be Hosting"
                            sub.plan != "free" && sub.plan.isNotBlank() -> I18n.analysesPack
                            else -> I18n.noSubscription
                        }
                        // These colours follow the same branch order as `planName`, so each label
                        // keeps a matching colour.
                        val planColor = when {
                            is10bePaid -> CarbCamColors.accentGreen
                            sub.plan == "tenbe" -> CarbCamColors.accentGreen
                            sub.plan != "free" && sub.plan.isNotBlank() -> CarbCamColors.accentCyan
                            else -> CarbCamColors.textSecondary
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                planName,
                                modifier = Modifier.weight(1f),
                                color = planColor,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Black,
                            )
                            // The badge text and the colour name come directly from the
                            // subscription info. StatusBadge turns the name into a theme colour.
                            StatusBadge(sub.statusLabel, sub.statusColor)
                        }
                        // Whether the used/limit line appears is decided entirely by
                        // `sub.showsUsageCount`.
                        if (sub.showsUsageCount) {
                            Spacer(Modifier.height(4.dp))
                            // Exhausted is tested first. Exhausted and critical share red, warning
                            // is amber, and every other state is muted.
                            val usageColor = when {
                                sub.isQuotaExhausted() -> CarbCamColors.accentRed
                                sub.isQuotaCritical  -> CarbCamColors.accentRed
                                sub.isQuotaWarning   -> CarbCamColors.accentAmber
                                else -> CarbCamColors.textMuted
                            }
                            // Shows `used` over `displayLimit`, not over `limit`. The bold weight
                            // follows the same three quota flags that choose the colour.
                            Text(
                                text = "${sub.used} / ${sub.displayLimit} Analysen verbraucht",
                                color = usageColor,
                                fontSize = 12.sp,
                                fontWeight = if (sub.isQuotaWarning || sub.isQuotaCritical || sub.isQuotaExhausted())
                                    FontWeight.Bold else FontWeight.Normal,
                            )
                        }
                    }
                }

                // ── Quota bar ──────────────────────────────────────────────────
                if (sub.hasQuota && sub.limit > 0) {
                    // The bar only appears when the subscription has a quota with a positive
                    // limit. This keeps a zero limit from producing an empty or undefined fill.
                    Spacer(Modifier.height(10.dp))
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(8.dp)
                            .background(CarbCamColors.surfaceDim, RoundedCornerShape(4.dp)),
                    ) {
                        // The fraction is clamped so that the fill stays inside the track. For
                        // example, a quotaPercent of 1.3 after overuse draws a full bar, and a
                        // negative value draws none.
                        val pct = sub.quotaPercent.coerceIn(0f, 1f)
                        val barColor = when {
                            sub.isQuotaExhausted() -> CarbCamColors.accentRed
                            sub.isQuotaCritical  -> CarbCamColors.accentRed
                            sub.isQuotaWarning   -> CarbCamColors.accentAmber
                            else -> CarbCamColors.accentGreen
                        }
                        // The fill width is the clamped fraction of the 8dp track above. The two
                        // share the same corner radius, so the fill lines up with the track.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(pct)
                                .height(8.dp)
                                .background(barColor, RoundedCornerShape(4.dp)),
                        )
                    }
                    // Bonus credits switch to the combined text. For example, remaining 3 with
                    // bonus 10 passes both numbers, while bonus 0 shows only the 3.
                    val remainingText = if (sub.bonus_credits > 0)
                        I18n.remainingWithBonus(sub.remaining, sub.bonus_credits)
                    else
                        I18n.remainingOnly(sub.remaining)
                    // The colour uses the same priority as the bar. Bold depends only on the
                    // warning and critical flags.
                    Text(
                        text = remainingText,
                        color = when {
                            sub.isQuotaExhausted() -> CarbCamColors.accentRed
                            sub.isQuotaCritical  -> CarbCamColors.accentRed
                            sub.isQuotaWarning   -> CarbCamColors.accentAmber
                            else -> CarbCamColors.textDim
                        },
                        fontSize = 11.sp,
                        fontWeight = if (sub.isQuotaWarning || sub.isQuotaCritical)
                            FontWeight.Bold else FontWeight.Normal,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }

                // ── Near-limit / exhausted warning ────────────────────────────
                if ((sub.isNearLimit() || sub.isQuotaExhausted()) && sub.plan == "free") {
                    // This warning is limited to the "free" plan and appears when the plan is near
                    // its limit or already exhausted. Paid plans rely on the status badge and the
                    // bar instead.
                    Spacer(Modifier.height(10.dp))
                    // Red means no analyses are left; amber means a few are left.
                    val warnColor = if (sub.isQuotaExhausted()) CarbCamColors.accentRed else CarbCamColors.accentAmber
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(warnColor.copy(alpha = 0.10f), RoundedCornerShape(8.dp))
                            .border(1.dp, warnColor.copy(alpha = 0.45f), RoundedCornerShape(8.dp))
                            .padding(10.dp),
                    ) {
                        Column {
                            // When exhausted, the title has no count. Otherwise it states how many
                            // analyses remain.
                            val title = if (sub.isQuotaExhausted()) I18n.quotaExhaustedWarn
                                        else I18n.analysesLeftRemaining(sub.remaining)
                            Text(title, color = warnColor, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            // The renewal date line is shown only when the period end is known.
                            sub.current_period_end?.let {
                                Text(
                                    "${I18n.newQuotaFrom} ${formatLocalDate(it)}",
                                    color = CarbCamColors.textMuted, fontSize = 11.sp,
                                    modifier = Modifier.padding(top = 2.dp),
                                )
                            }
                            // Only an exhausted quota adds the hint to subscribe.
                            if (sub.isQuotaExhausted()) {
                                Text(
                                    I18n.subscribeForAccess,
                                    color = CarbCamColors.textMuted, fontSize = 11.sp,
                                    modifier = Modifier.padding(top = 2.dp),
                                )
                            }
                        }
                    }
                }

                // ── Period-end box ─────────────────────────────────────────────
                if (sub.current_period_end != null) {
                    // The whole box depends on a known period end. Without one, neither a label
                    // nor a date is shown.
                    Spacer(Modifier.height(12.dp))
                    // Checking "free" first means a free plan is always shown in cyan as a quota
                    // renewal, whatever the other flags say. Among paid plans, cancelled comes
                    // before trialing, and anything else counts as paid.
                    val boxColor = when {
                        sub.plan == "free"       -> CarbCamColors.accentCyan
                        sub.isCancelled()        -> CarbCamColors.accentAmber
                        sub.isTrialing()         -> CarbCamColors.accentCyan
                        else                     -> CarbCamColors.accentGreen
                    }
                    val boxLabel = when {
                        sub.plan == "free"   -> I18n.quotaRenews
                        sub.isCancelled()    -> I18n.runningUntil
                        sub.isTrialing()     -> I18n.trialUntil
                        else                 -> I18n.paidUntil
                    }
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(boxColor.copy(alpha = 0.10f), RoundedCornerShape(10.dp))
                            .border(1.dp, boxColor.copy(alpha = 0.45f), RoundedCornerShape(10.dp))
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                    ) {
                        Column {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    text = boxLabel,
                                    color = boxColor,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold,
                                    letterSpacing = 0.5.sp,
                                    modifier = Modifier.weight(1f),
                                )
                                // `sub` is a delegated local, so Kotlin cannot smart-cast its
                                // property after the null check above. The elvis only satisfies
                                // the type checker, because the enclosing check already guarantees
                                // a date.
                                Text(
                                    text = formatLocalDate(sub.current_period_end ?: ""),
                                    color = boxColor,
                                    fontSize = 17.sp,
                                    fontWeight = FontWeight.Black,
                                )
                            }
                            // The price line is optional and is skipped when the info carries no
                            // label.
                            sub.price_label?.let { price ->
                                Text(
                                    price,
                                    color = CarbCamColors.textMuted,
                                    fontSize = 11.sp,
                                    modifier = Modifier.padding(top = 2.dp),
                                )
                            }
                        }
                    }
                }

                // ── Free plan note ─────────────────────────────────────────────
                if (sub.plan == "free" && !is10bePaid) {
                    // A "free" plan that still has the 10be bonus skips this note, because that
                    // user is treated as paid elsewhere on the screen.
                    Spacer(Modifier.height(10.dp))
                    Text(
                        text = I18n.freePlanInfo,
                        color = CarbCamColors.textMuted,
                        fontSize = 11.sp,
                    )
                }

                // ── Account-blocked warning ─────────────────────────────────────
                // Shown for all plans when the account is blocked.
                if (sub.blocked) {
                    // The red box always shows the blocked title. The reason text is added only
                    // when `blocked_reason` is non-null.
                    Spacer(Modifier.height(10.dp))
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(CarbCamColors.accentRed.copy(alpha = 0.10f), RoundedCornerShape(8.dp))
                            .border(1.dp, CarbCamColors.accentRed.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
                            .padding(10.dp),
                    ) {
                        Column {
                            Text(
                                I18n.accountBlocked,
                                color = CarbCamColors.accentRed,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            sub.blocked_reason?.let { reason ->
                                Text(reason, color = CarbCamColors.textMuted, fontSize = 11.sp)
                            }
                        }
                    }
                }
            }

            // All of the following sections, up to the history block, exist only in "manage" mode.
            if (showMode == "manage") {
                // ── Manage subscription (Stripe hosted portal) ─────────────────
                val showPortal = !is10bePaid && !sub.blocked && sub.plan != "free" && sub.isActive()
                // `showPortal` above requires an active plan other than "free" that is neither
                // blocked nor 10be paid. This card itself is shown for every plan except "free"
                // and "tenbe". Because "tenbe" is excluded here, `is10bePaid` inside the card can
                // only be true through the bonus flag.
                if (sub.plan != "free" && sub.plan != "tenbe") {
                    SubSectionHeader(I18n.manageSubscription)
                    CarbCamCard {
                        // The trial end line needs both the trialing state and a non-null
                        // `trial_end`.
                        if (sub.isTrialing()) {
                            sub.trial_end?.let { end ->
                                Text(
                                    I18n.trialRunsUntil + " " + formatLocalDate(end),
                                    color = CarbCamColors.accentCyan,
                                    fontSize = 12.sp, fontWeight = FontWeight.Bold,
                                )
                                Spacer(Modifier.height(6.dp))
                            }
                        }
                        // This hint appears only while a cancelled subscription is still active,
                        // that is, during the paid period that remains after cancelling.
                        if (sub.isCancelled() && sub.isActive()) {
                            Text(
                                "⚠ " + I18n.aboCancelledHint,
                                color = CarbCamColors.accentAmber, fontSize = 12.sp,
                            )
                            Spacer(Modifier.height(6.dp))
                        }
                        // A past-due subscription gets a red payment hint above the description.
                        if (sub.isPastDue()) {
                            Text(
                                "⚠ " + I18n.paymentFailedHint,
                                color = CarbCamColors.accentRed, fontSize = 12.sp,
                            )
                            Spacer(Modifier.height(6.dp))
                        }

                        // Bonus users see a single note. Everyone else sees the portal
                        // description, the capability bullets, the anonymity note and, when
                        // allowed, the portal button.
                        if (is10bePaid) {
                            Text(
                                I18n.tenbeSubsHandledHere,
                                color = CarbCamColors.textMuted, fontSize = 12.sp,
                            )
                        } else {
                            Text(
                                I18n.stripePortalDesc,
                                color = CarbCamColors.textMuted, fontSize = 12.sp,
                            )
                            Spacer(Modifier.height(4.dp))
                            // Each entry becomes one bullet line, indented 4dp.
                            listOf(
                                I18n.stripeViewInvoicesPdf,
                                I18n.stripeChangePayment,
                                I18n.stripeCancelOrReactivate,
                                I18n.stripeUpgradeDowngrade,
                                I18n.stripeRedeemPromo,
                            ).forEach { line ->
                                Text(
                                    "• $line",
                                    color = CarbCamColors.textSecondary,
                                    fontSize = 12.sp,
                                    modifier = Modifier.padding(start = 4.dp, top = 2.dp),
                                )
                            }
                            Spacer(Modifier.height(4.dp))
                            Text(
                                I18n.subInstallIdAnon,
                                color = CarbCamColors.textDim, fontSize = 10.sp,
                            )
                            Spacer(Modifier.height(10.dp))
                            // An inactive or blocked subscription still sees the description, but
                            // the button is not shown.
                            if (showPortal) {
                                CarbCamPrimaryButton(
                                    text = if (portalLoading) I18n.loading else I18n.stripePortal,
                                    loading = portalLoading,
                                    onClick = {
                                        portalLoading = true
                                        scope.launch {
                                            // The call returns a Result. The flag is cleared
                                            // before the URL is checked, so the button becomes
                                            // usable again in every outcome. A failed Result gives
                                            // a null URL, and then nothing opens.
                                            val result = app.container.subscriptionRepository.openStripePortal()
                                            portalLoading = false
                                            val url = result.getOrNull()
                                            if (url != null) {
                                                // runCatching keeps an exception from startActivity,
                                                // such as a missing browser, from ending the
                                                // coroutine with a crash.
                                                runCatching {
                                                    val intent = android.content.Intent(
                                                        android.content.Intent.ACTION_VIEW,
                                                        android.net.Uri.parse(url),
                                                    )
                                                    // NEW_TASK lets the start succeed even when `ctx` is
                                                    // not an Activity context.
                                                    intent.flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                                                    ctx.startActivity(intent)
                                                }
                                            }
                                        }
                                    },
                                )
                            }
                        }
                    }
                }

                // ── Subscribe / shop section ───────────────────────────────────
                // Hidden while the account is blocked.
                if (!sub.blocked) {
                    // Only an active "packs" plan counts here. This flag decides the default
                    // stepper value and whether the current size is treated as already owned.
                    val isPackSubscriber = sub.plan == "packs" && sub.isActive()
                    // Any active plan other than "free" counts, including "tenbe" and "packs". It
                    // switches the header, the intro text and the button label to the change
                    // wording.
                    val hasAnySubscription = sub.plan != "free" && sub.isActive()
                    // Unlike the manage card, this section is not limited by plan. Free users see
                    // it too, under the subscribe header.
                    SubSectionHeader(if (hasAnySubscription) I18n.changeSubscription else I18n.subscribe)
                    CarbCamCard {
                        Text(
                            text = when {
                                // A pack subscriber sees the current limit, another paid plan sees
                                // a hint naming its plan, and everyone else sees the general
                                // explanation.
                                isPackSubscriber -> I18n.currentPlanWithLimit(sub.limit)
                                hasAnySubscription -> I18n.oldSubHint(sub.planLabel)
                                else -> I18n.chooseAnalysesFull
                            },
                            color = CarbCamColors.textMuted, fontSize = 12.sp,
                        )
                        Spacer(Modifier.height(14.dp))

                        // Stepper: "pay for how many analyses per month?"
                        // Defaults to the current plan size for pack subscribers, otherwise packStepFrom.
                        val defaultAnalyses = if (isPackSubscriber) maxOf(sub.limit, packStepFrom) else packStepFrom
                        // The state is keyed on `defaultAnalyses`, so a new default after a status
                        // refresh resets the selection. Otherwise, the user's choice survives
                        // recomposition. For example, limit 40 gives max(40, 15) = 40, and limit
                        // 10 gives 15.
                        var selectedAnalyses by remember(defaultAnalyses) { mutableStateOf(defaultAnalyses) }

                        Spacer(Modifier.height(8.dp))
                        // ±stepper for flexible monthly analysis count
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // The minus button is tinted and clickable only while the value is
                            // above the starting value `packStepFrom`.
                            Box(
                                modifier = Modifier
                                    .size(40.dp)
                                    .background(
                                        if (selectedAnalyses > packStepFrom) CarbCamColors.accentGreen.copy(alpha = 0.15f)
                                        else CarbCamColors.surfaceDim,
                                        RoundedCornerShape(20.dp),
                                    )
                                    .clickable(
                                        interactionSource = remember { MutableInteractionSource() },
                                        indication = null,
                                        enabled = selectedAnalyses > packStepFrom,
                                    ) {
                                        // Subtracts one step without dropping below
                                        // `packStepFrom`. For example, 18 with step 5 gives 13,
                                        // which is raised to 15. The result is applied only when
                                        // it is within `packMax`, so a value sitting above the
                                        // max, such as 1200 against 1000, stays where it is.
                                        val next = (selectedAnalyses - packStep).coerceAtLeast(packStepFrom)
                                        if (next <= packMax) selectedAnalyses = next
                                    },
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    "-",
                                    color = if (selectedAnalyses > packStepFrom) CarbCamColors.accentGreen else CarbCamColors.textDim,
                                    fontSize = 22.sp, fontWeight = FontWeight.Black,
                                )
                            }
                            // The centre column shows the live count and a hint naming the step
                            // size.
                            Column(
                                modifier = Modifier.weight(1f),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Text(
                                    text = selectedAnalyses.toString(),
                                    color = CarbCamColors.accentGreen,
                                    fontSize = 22.sp,
                                    fontWeight = FontWeight.Black,
                                    fontFamily = FontFamily.Monospace,
                                )
                                Text(
                                    I18n.perStepAnalyses(packStep),
                                    color = CarbCamColors.textMuted, fontSize = 11.sp,
                                )
                            }
                            // The plus button is tinted and clickable only while the value is
                            // below `packMax`.
                            Box(
                                modifier = Modifier
                                    .size(40.dp)
                                    .background(
                                        if (selectedAnalyses < packMax) CarbCamColors.accentGreen.copy(alpha = 0.15f)
                                        else CarbCamColors.surfaceDim,
                                        RoundedCornerShape(20.dp),
                                    )
                                    .clickable(
                                        interactionSource = remember { MutableInteractionSource() },
                                        indication = null,
                                        enabled = selectedAnalyses < packMax,
                                    ) {
                                        // Starts from at least `packStepFrom`, adds one step and
                                        // caps at `packMax`. For example, 15 becomes 20, and 998
                                        // becomes 1000 rather than 1003.
                                        val next = (maxOf(selectedAnalyses, packStepFrom) + packStep).coerceAtMost(packMax)
                                        selectedAnalyses = next
                                    },
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    "+",
                                    color = if (selectedAnalyses < packMax) CarbCamColors.accentGreen else CarbCamColors.textDim,
                                    fontSize = 22.sp, fontWeight = FontWeight.Black,
                                )
                            }
                        }
                        Spacer(Modifier.height(10.dp))

                        // Multiplied subscription price (stepper changes this live)
                        val subPriceCents = configPricePerAnalysisCents?.let { it * selectedAnalyses }
                            ?: sub.subscriptionPriceCents(selectedAnalyses)
                        // The cents come either from the config price times the count, for example
                        // 99 × 20 = 1980, or from `sub.subscriptionPriceCents` when there is no
                        // config price. If both give null, formatEuro has no amount and the dash
                        // is shown instead.
                        val subPriceLabel = sub.formatEuro(subPriceCents) ?: "–"
                        // Null or zero cents count as invalid. An invalid price greys the amount,
                        // swaps the per-month text for the loading note and replaces the checkout
                        // button with a reload button.
                        val hasValidSubPrice = subPriceCents != null && subPriceCents > 0

                        // Summary: analyses per month + monthly recurring price
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The left column repeats the selected count in large type. The right
                            // column shows the monthly price.
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = selectedAnalyses.toString(),
                                    color = CarbCamColors.accentGreen,
                                    fontSize = 36.sp,
                                    fontWeight = FontWeight.Black,
                                )
                                Text(
                                    I18n.analysesPerMonth,
                                    color = CarbCamColors.textMuted, fontSize = 11.sp,
                                )
                            }
                            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.End) {
                                Text(
                                    text = subPriceLabel,
                                    color = if (hasValidSubPrice) CarbCamColors.accentCyan else CarbCamColors.textMuted,
                                    fontSize = 28.sp,
                                    fontWeight = FontWeight.Black,
                                )
                                Text(
                                    if (hasValidSubPrice) I18n.perMonth else I18n.pricesLoading,
                                    color = CarbCamColors.textMuted, fontSize = 11.sp,
                                )
                            }
                        }
                        Spacer(Modifier.height(12.dp))

                        // Button state: refresh prices / current plan / switch / subscribe
                        val sameAsCurrent = isPackSubscriber && selectedAnalyses == defaultAnalyses
                        // Without a valid price, only a reload button is offered. It calls
                        // refreshStatus, which does not fetch the pack config again, so a config
                        // price can only arrive through the fetch made on entry.
                        if (!hasValidSubPrice) {
                            CarbCamSecondaryButton(
                                text = if (checkoutLoading == "refresh") I18n.loading else I18n.reloadPrices,
                                loading = checkoutLoading == "refresh",
                                onClick = {
                                    checkoutLoading = "refresh"
                                    scope.launch {
                                        // Nothing here catches an exception from refreshStatus, so
                                        // the loading key is cleared only when the call returns
                                        // normally.
                                        app.container.subscriptionRepository.refreshStatus()
                                        checkoutLoading = null
                                    }
                                },
                            )
                        } else {
                            // The loading label wins over every other label. `sameAsCurrent` means
                            // a pack subscriber still sits at the default, for example 40 selected
                            // with a limit of 40. A paid subscriber who picks another count gets
                            // the switch label, and everyone else gets the subscribe label. The
                            // last two labels append the price on a second line.
                            val btnLabel = when {
                                checkoutLoading == "packs" -> I18n.loading
                                sameAsCurrent -> I18n.currentPlan
                                hasAnySubscription -> I18n.switchPaid + "\n$subPriceLabel ${I18n.perMonth}"
                                else -> I18n.subscribePaid + "\n$subPriceLabel ${I18n.perMonth}"
                            }
                            // The button is disabled while the selection matches the current plan,
                            // so the same size cannot be checked out again.
                            CarbCamPrimaryButton(
                                text = btnLabel,
                                enabled = !sameAsCurrent,
                                loading = checkoutLoading == "packs",
                                onClick = {
                                    checkoutLoading = "packs"
                                    scope.launch {
                                        // Every stepper checkout uses pack "flex" with the chosen
                                        // monthly count. The response is a Result that carries the
                                        // checkout URL.
                                        val result = app.container.subscriptionRepository.createPackCheckout(
                                            pack = "flex",
                                            analysesPerMonth = selectedAnalyses,
                                        )
                                        // The key is cleared before the result is handled, so a
                                        // failed or ignored result does not leave the button in
                                        // its loading state.
                                        checkoutLoading = null
                                        // On success, the URL opens the same way as the portal. On
                                        // failure, the exception is only logged under the
                                        // "CarbCam" tag.
                                        result.fold(
                                            onSuccess = { url ->
                                                runCatching {
                                                    val intent = android.content.Intent(
                                                        android.content.Intent.ACTION_VIEW,
                                                        android.net.Uri.parse(url),
                                                    )
                                                    intent.flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                                                    ctx.startActivity(intent)
                                                }
                                            },
                                            onFailure = { e -> android.util.Log.e("CarbCam", "createPackCheckout failed", e) },
                                        )
                                    }
                                },
                            )
                        }
                    }
                }

                // ── Credit top-up ──────────────────────────────────────────────
                val canTopup = !sub.blocked && (is10bePaid || (sub.plan != "free" && sub.isActive()))
                // Top-ups require an account that is not blocked and that is either 10be paid or
                // on an active plan other than "free". A free user without the bonus never sees
                // this section.
                if (canTopup) {
                    SubSectionHeader(I18n.buyCredits)
                    CarbCamCard {
                        // Pairs of (credits, price in cents), sorted by credits
                        val topupMap = sub.topup_prices_cents
                            ?.mapNotNull { (k, v) -> k.toIntOrNull()?.let { it to v } }
                            ?.sortedBy { it.first }
                            ?: emptyList()
                        // Keys that do not parse as integers are dropped, and sorting by number
                        // puts 25 before 100, where string order would not. A null map, or one
                        // without numeric keys, falls through to the unavailable text.
                        if (topupMap.isNotEmpty()) {
                            Text(
                                I18n.topupHintFull,
                                color = CarbCamColors.textMuted, fontSize = 12.sp,
                            )
                            Spacer(Modifier.height(10.dp))
                            // The smallest credit amount is selected first. Keying `topupCredits`
                            // on it resets the selection when the tiers change.
                            val defaultTopup = topupMap.first().first
                            var topupCredits by remember(defaultTopup) { mutableStateOf(defaultTopup) }
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                // Each tier becomes one equally weighted tile. Tapping a tile
                                // selects its credit amount, and the selected tile gets an amber
                                // fill and a thicker border.
                                for ((credits, _) in topupMap) {
                                    val selected = credits == topupCredits
                                    Box(
                                        modifier = Modifier
                                            .weight(1f)
                                            .background(
                                                if (selected) CarbCamColors.accentAmber.copy(alpha = 0.15f)
                                                else CarbCamColors.surfaceDim,
                                                RoundedCornerShape(8.dp),
                                            )
                                            .border(
                                                if (selected) 2.dp else 1.dp,
                                                if (selected) CarbCamColors.accentAmber else CarbCamColors.border,
                                                RoundedCornerShape(8.dp),
                                            )
                                            .clickable(
                                                interactionSource = remember { MutableInteractionSource() },
                                                indication = null,
                                            ) { topupCredits = credits }
                                            .padding(vertical = 10.dp),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        Text(
                                            "+$credits",
                                            color = if (selected) CarbCamColors.accentAmber else CarbCamColors.textSecondary,
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.Black,
                                            fontFamily = FontFamily.Monospace,
                                        )
                                    }
                                }
                            }
                            Spacer(Modifier.height(10.dp))
                            // Looks up the price for the selected tier. A selection missing from
                            // the current map gives null, which shows a dash and disables the
                            // button, as does a price of zero.
                            val priceCents = topupMap.firstOrNull { it.first == topupCredits }?.second
                            val priceLabel = sub.formatEuro(priceCents) ?: "–"
                            CarbCamPrimaryButton(
                                text = if (checkoutLoading == "topup") I18n.loading
                                       else I18n.buyPaid + "\n" + I18n.paidAnalysesLabel(topupCredits, priceLabel),
                                enabled = priceCents != null && priceCents > 0,
                                loading = checkoutLoading == "topup",
                                onClick = {
                                    checkoutLoading = "topup"
                                    scope.launch {
                                        // On success, the checkout URL opens in the browser. A
                                        // failed Result gives null, and nothing happens besides
                                        // clearing the key.
                                        val result = app.container.subscriptionRepository.createTopupCheckout(
                                            credits = topupCredits,
                                        )
                                        checkoutLoading = null
                                        result.getOrNull()?.let { url ->
                                            runCatching {
                                                val intent = android.content.Intent(
                                                    android.content.Intent.ACTION_VIEW,
                                                    android.net.Uri.parse(url),
                                                )
                                                intent.flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                                                ctx.startActivity(intent)
                                            }
                                        }
                                    }
                                },
                            )
                        } else {
                            // This branch is shown when no valid top-up prices exist.
                            Text(
                                I18n.topupNotAvailable,
                                color = CarbCamColors.textMuted, fontSize = 12.sp,
                            )
                            Spacer(Modifier.height(10.dp))
                            // A separate key is used so that only this reload button shows
                            // loading, not the subscription reload button above.
                            CarbCamSecondaryButton(
                                text = if (checkoutLoading == "topup-refresh") I18n.loading else I18n.reloadPrices,
                                loading = checkoutLoading == "topup-refresh",
                                onClick = {
                                    checkoutLoading = "topup-refresh"
                                    scope.launch {
                                        app.container.subscriptionRepository.refreshStatus()
                                        checkoutLoading = null
                                    }
                                },
                            )
                        }
                    }
                }
            }

            // The purchase and usage history appear only in "history" mode.
            if (showMode == "history") {
                // ── Purchase history ───────────────────────────────────────────
                var purchases by remember { mutableStateOf<List<PurchaseEntry>>(emptyList()) }
                // This flag keeps the section visible while a fetch runs, even before any entries
                // have arrived.
                var purchasesLoading by remember { mutableStateOf(false) }
                // Re-fetches whenever the used count, bonus credits or plan change. For example, a
                // completed top-up that raises `bonus_credits` reloads the list. The old list
                // stays on screen during a reload.
                LaunchedEffect(sub.used, sub.bonus_credits, sub.plan) {
                    purchasesLoading = true
                    // Asks for at most 50 entries. Any failure becomes an empty list, which hides
                    // the section once loading ends.
                    purchases = runCatching {
                        app.container.subscriptionRepository.getPurchaseHistory(limit = 50)
                    }.getOrDefault(emptyList())
                    purchasesLoading = false
                }
                // With no entries and no fetch running, the whole purchase section is omitted.
                if (purchases.isNotEmpty() || purchasesLoading) {
                    SubSectionHeader(I18n.purchaseHistory)
                    CarbCamCard {
                        // The spinner appears only on the first load. A reload with entries
                        // already present keeps showing them.
                        if (purchasesLoading && purchases.isEmpty()) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(16.dp),
                                    color = CarbCamColors.accentGreen,
                                    strokeWidth = 2.dp,
                                )
                                Spacer(Modifier.width(8.dp))
                                Text(I18n.loading, color = CarbCamColors.textMuted, fontSize = 12.sp)
                            }
                        } else {
                            // Shows at most 15 entries. Every entry after the first gets a divider
                            // above it.
                            purchases.take(15).forEachIndexed { i, p ->
                                if (i > 0) {
                                    Spacer(Modifier.height(6.dp))
                                    Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(CarbCamColors.border))
                                    Spacer(Modifier.height(6.dp))
                                }
                                PurchaseHistoryRow(purchase = p, sub = sub)
                            }
                            // Counts what was left out. For example, 50 fetched entries give 35
                            // more.
                            if (purchases.size > 15) {
                                Spacer(Modifier.height(6.dp))
                                Text(
                                    "… und ${purchases.size - 15} weitere Kaeufe",
                                    color = CarbCamColors.textDim, fontSize = 11.sp,
                                )
                            }
                        }
                    }
                }

                // ── Usage history ──────────────────────────────────────────────
                SubSectionHeader(I18n.usageHistory)
                CarbCamCard {
                    // These events come from the local usage store, not from the server. An empty
                    // store shows a single hint instead of a table.
                    if (usageEvents.isEmpty()) {
                        Text(
                            I18n.noAnalysesYetFull,
                            color = CarbCamColors.textMuted, fontSize = 12.sp,
                        )
                    } else {
                        Text(
                            I18n.usageEventsHeader(usageEvents.size),
                            color = CarbCamColors.textMuted, fontSize = 11.sp,
                        )
                        Spacer(Modifier.height(8.dp))
                        // The header weights 1.4, 0.9, 0.8 and 0.6 match those in UsageHistoryRow,
                        // so the column titles line up with the rows.
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text(I18n.tableColDateTime, color = CarbCamColors.textDim, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp, modifier = Modifier.weight(1.4f))
                            Text(I18n.tableColAi, color = CarbCamColors.textDim, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp, modifier = Modifier.weight(0.9f))
                            Text(I18n.tableColType, color = CarbCamColors.textDim, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp, modifier = Modifier.weight(0.8f))
                            Text(I18n.tableColKey, color = CarbCamColors.textDim, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp, modifier = Modifier.weight(0.6f))
                        }
                        Spacer(Modifier.height(4.dp))
                        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(CarbCamColors.border))
                        // Only the first 20 events are drawn, and a note below counts the rest.
                        usageEvents.take(20).forEach { event ->
                            UsageHistoryRow(event = event)
                        }
                        if (usageEvents.size > 20) {
                            Spacer(Modifier.height(6.dp))
                            Text(
                                I18n.moreEventsInLocal(usageEvents.size - 20),
                                color = CarbCamColors.textDim, fontSize = 10.sp,
                            )
                        }
                    }
                }
            }

            // Refresh status
            CarbCamSecondaryButton(
                text = if (refreshing) I18n.loading else I18n.refreshStatus,
                loading = refreshing,
                onClick = {
                    refreshing = true
                    scope.launch {
                        // runCatching lets the flag reset even when the refresh throws, so this
                        // button cannot get stuck loading.
                        runCatching { app.container.subscriptionRepository.refreshStatus() }
                        refreshing = false
                    }
                },
            )

            // Bottom padding, so the last button is not flush against the edge when scrolled to
            // the end.
            Spacer(Modifier.height(20.dp))
        }
    }
}

// ── Section header ─────────────────────────────────────────────────────────────

@Composable
private fun SubSectionHeader(title: String) {
    // Upper-cases with Locale.ROOT, so locale-specific case rules cannot change the header text.
    Text(
        text = title.uppercase(Locale.ROOT),
        modifier = Modifier.padding(start = 4.dp, top = 4.dp),
        color = CarbCamColors.accentGreen,
        fontSize = 11.sp,
        fontWeight = FontWeight.Black,
        letterSpacing = 1.5.sp
    )
}

/**
 * Draws the label in a pill whose fill and border are the chosen accent at 12% and 40% opacity.
 */
@Composable
private fun StatusBadge(text: String, color: String) {
    // Unknown color names fall back to green
    val badgeColor = when (color) {
        "red" -> CarbCamColors.accentRed
        "cyan" -> CarbCamColors.accentCyan
        "amber" -> CarbCamColors.accentAmber
        else -> CarbCamColors.accentGreen
    }
    Box(
        modifier = Modifier
            .background(badgeColor.copy(alpha = 0.12f), RoundedCornerShape(6.dp))
            .border(1.dp, badgeColor.copy(alpha = 0.4f), RoundedCornerShape(6.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp)
    ) {
        Text(
            text = text,
            color = badgeColor,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Lays out a label and its value at opposite ends of one full-width row. The label is muted and
 * the value is bold.
 */
@Composable
private fun BillingRow(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(
            text = label,
            color = CarbCamColors.textMuted,
            fontSize = 12.sp
        )
        Text(
            text = value,
            color = CarbCamColors.textSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * A 40dp full-width button tinted with `accent`. Clicks are ignored while it is disabled or
 * loading, and a spinner replaces the text while loading.
 */
@Composable
private fun CompactActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    accent: Color = CarbCamColors.accentGreen,
) {
    // The interaction source is remembered so it stays the same across recompositions. It is
    // required because the ripple indication is turned off.
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(accent.copy(alpha = 0.12f), RoundedCornerShape(10.dp))
            .border(1.dp, accent.copy(alpha = 0.5f), RoundedCornerShape(10.dp))
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled && !loading,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), color = accent, strokeWidth = 2.dp)
        } else {
            Text(
                text,
                color = accent,
                fontSize = 13.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 0.5.sp,
            )
        }
    }
}

/**
 * Turns one local usage event into a four-column row: time, provider, type label and BYOK/Server.
 * `UsageType.fromWire` converts the stored type string into its display label.
 */
@Composable
private fun UsageHistoryRow(event: SharedUsageEvent) {
    val dt = formatUsageTimestamp(event.timestampMs)
    val typeLabel = UsageType.fromWire(event.type).label
    // Three known provider names get their own colours. Any other name is shown in the secondary
    // text colour.
    val kiColor = when (event.provider) {
        "Gemini" -> CarbCamColors.accentCyan
        "ChatGPT" -> CarbCamColors.accentGreen
        "Claude" -> CarbCamColors.accentPurple
        else -> CarbCamColors.textSecondary
    }

    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(dt, color = CarbCamColors.textSecondary, fontSize = 11.sp, modifier = Modifier.weight(1.4f), fontFamily = FontFamily.Monospace)
        Text(event.provider, color = kiColor, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(0.9f))
        Text(typeLabel, color = CarbCamColors.textMuted, fontSize = 11.sp, modifier = Modifier.weight(0.8f))
        // The last column shows "BYOK" in green when the event used the user's own key, and
        // "Server" in dim text otherwise.
        Text(
            if (event.byok) "BYOK" else "Server",
            color = if (event.byok) CarbCamColors.accentGreen else CarbCamColors.textDim,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(0.6f),
        )
    }
}

@Composable
private fun PurchaseHistoryRow(purchase: PurchaseEntry, sub: SubscriptionInfo) {
    // Despite its name, `typeLabel` holds the formatted timestamp, which fills the first column.
    val typeLabel = formatPurchaseTs(purchase.ts)
    // Several wire types share a label: "renewal" and "subscription_renewed" both map to renewed,
    // and "cancel" and "subscription_cancelled" both map to cancelled. Any unknown type shows its
    // raw string in muted colour.
    val (kindLabel, kindColor) = when (purchase.type) {
        "topup" -> I18n.topupLabel to CarbCamColors.accentAmber
        "subscription" -> "Abo" to CarbCamColors.accentCyan
        "renewal" -> I18n.subRenewed to CarbCamColors.accentCyan
        "subscription_created", "initial_buy" -> I18n.subCreated to CarbCamColors.accentGreen
        "subscription_renewed" -> I18n.subRenewed to CarbCamColors.accentCyan
        "subscription_cancelled", "cancel" -> I18n.subCancelled to CarbCamColors.accentRed
        "bonus" -> I18n.purchaseTypeBonus to CarbCamColors.accentPurple
        "admin" -> I18n.purchaseTypeAdmin to CarbCamColors.accentPurple
        else -> purchase.type to CarbCamColors.textMuted
    }
    // Lifecycle events carry no price or credit amount
    val isLifecycleEvent = purchase.type in setOf(
        "subscription_created", "subscription_renewed", "subscription_cancelled",
        "renewal", "cancel", "initial_buy",
    )
    // Lifecycle events leave both amount columns blank. Other entries show a dash when the price
    // is zero or below, or when formatting fails; for example, 499 cents goes to formatEuro.
    val paid = if (isLifecycleEvent) "" else if (purchase.price_cents > 0) sub.formatEuro(purchase.price_cents) ?: "–" else "–"
    // The credits or analyses are shown with a plus sign, for example "+50", except for lifecycle
    // events.
    val received = if (isLifecycleEvent) "" else "+${purchase.credits_or_analyses}"

    // The column weights are 1.3, 0.8, 0.9 and 0.9 for time, kind, received and paid. The paid
    // column is right-aligned.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = typeLabel,
            color = CarbCamColors.textPrimary,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace,
            modifier = Modifier.weight(1.3f),
        )
        Text(
            text = kindLabel,
            color = kindColor,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(0.8f),
        )
        Text(
            text = received,
            color = CarbCamColors.accentGreen,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            modifier = Modifier.weight(0.9f),
        )
        Text(
            text = paid,
            color = CarbCamColors.textPrimary,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace,
            textAlign = TextAlign.End,
            modifier = Modifier.weight(0.9f),
        )
    }
}

/** Format ISO timestamp as local date/time. */
private fun formatPurchaseTs(iso: String): String {
    // Purchase entries carry ISO timestamp strings, so this calls the String overload of the
    // shared formatter.
    return formatLocalDateTime(iso)
}

/** Usage entries use epoch milliseconds. */
private fun formatUsageTimestamp(ms: Long): String {
    // Usage events carry epoch milliseconds, so this calls the Long overload of the same
    // formatter.
    return formatLocalDateTime(ms)
}
