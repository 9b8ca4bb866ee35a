package de.be10.carbcam.ui.subscription

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.be10.carbcam.shared.api.PurchaseEntry
import de.be10.carbcam.shared.api.SubscriptionInfo
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n
import de.be10.carbcam.util.formatLocalDateTime

@Composable
private fun PurchaseHistoryRow(purchase: PurchaseEntry, sub: SubscriptionInfo) {
    // Holds the formatted purchase time shown in the first column.
    val typeLabel = formatPurchaseTs(purchase.ts)
    // Some types share one label, and any unknown type falls back to its raw string in muted
    // color, so unlisted types still show up.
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
    // Lifecycle rows leave the paid column blank, but other rows show "–" when the price is zero
    // or negative or formatEuro returns null, so blank and dash mean different things.
    val paid = if (isLifecycleEvent) "" else if (purchase.price_cents > 0) sub.formatEuro(purchase.price_cents) ?: "–" else "–"
    // Non-lifecycle rows always get a "+" prefix, so a zero amount shows as "+0".
    val received = if (isLifecycleEvent) "" else "+${purchase.credits_or_analyses}"

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Column weights 1.3, 0.8, 0.9 and 0.9 add up to 3.9, giving the time about a third of the
        // row; every row must use the same weights to keep the columns lined up.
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
    return iso.formatLocalDateTime()
}

/** Usage entries use epoch milliseconds. */
private fun formatUsageTimestamp(ms: Long): String {
    return ms.formatLocalDateTime()
}
