/*
 * Runs the app's background reminders and the taps on them. MealReminderWorker reads the settings,
 * Nightscout treatments and cached meals, posts meal, bolus, inactivity and mealtime notifications
 * through ReminderNotifications, and keeps what it has posted in the "carbcam_reminder"
 * preferences so later runs stay quiet. RestaurantReminderWorker takes the current position, skips
 * home, lets the shared dwell logic decide, and posts a notification with three broadcast actions.
 * RestaurantReminderReceiver handles those actions: it writes a snooze or a blocked place to
 * RestaurantReminderRepository and removes the notification by the worker's fixed ID.
 */
package de.be10.carbcam.reminders

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import de.be10.carbcam.CarbCamApp
import de.be10.carbcam.R
import de.be10.carbcam.data.repository.RestaurantReminderRepository
import de.be10.carbcam.shared.util.SharedEngagementReminder
import de.be10.carbcam.shared.util.SharedMealReminderLogic
import de.be10.carbcam.shared.util.SharedMealTimePattern
import de.be10.carbcam.shared.util.SharedRestaurantReminder
import de.be10.carbcam.shared.util.parseNsIsoToMs
import de.be10.carbcam.util.I18n
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.first

/** The app's one notification channel and how a reminder is posted. */
object ReminderNotifications {
    const val CHANNEL_ID = "carbcam_reminders"

    fun ensureChannel(context: Context) {
        // Notification channels exist only from API 26 on; older versions post without one.
        if (Build.VERSION.SDK_INT < 26) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // The channel is created only when it is missing, so it keeps the title it got on first
        // creation.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, I18n.mealReminderTitle, NotificationManager.IMPORTANCE_DEFAULT))
        }
    }

    /** Posts a reminder whose tap opens the app on [openTab]. */
    fun post(context: Context, id: Int, title: String, body: String, openTab: String, actions: List<NotificationCompat.Action> = emptyList()) {
        ensureChannel(context)
        // Without a launch intent a bare Intent is used; the "open_tab" extra tells the app which
        // tab to show.
        val open = (context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent())
            .putExtra("open_tab", openTab).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The notification id doubles as request code, so each reminder gets its own PendingIntent
        // and FLAG_UPDATE_CURRENT only refreshes that reminder's extras.
        val tap = PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val n = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(tap)
            .setAutoCancel(true)
        actions.forEach { n.addAction(it) }
        // Posting again with the same id replaces the earlier notification, so each fixed-id
        // reminder shows at most once at a time.
        context.getSystemService(NotificationManager::class.java)?.notify(id, n.build())
    }
}

/**
 * One run of the meal reminders: carbs in Nightscout that no CarbCam meal covers, a CarbCam meal
 * without a bolus, no meal for a week, and the question at a usual mealtime without a meal. Each kind that is switched off stays quiet; each
 * reminder is posted once.
 */
class MealReminderWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val ctx = applicationContext
        val c = (ctx as CarbCamApp).container
        val s = c.settingsStore.data.first()
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Posted keys are stored comma-separated; an empty or missing value splits to one blank
        // entry, which is filtered out.
        val notified = prefs.getString(KEY_NOTIFIED, "").orEmpty().split(',').filter { it.isNotBlank() }.toMutableList()
        val now = System.currentTimeMillis()
        // Adding the key at once also stops a second post of the same key within this run; the
        // list is only saved at the end of doWork.
        fun once(key: String, title: String, body: String, tab: String) {
            if (key in notified) return
            ReminderNotifications.post(ctx, key.hashCode(), title, body, tab)
            notified += key
        }
        // One treatment fetch serves both the meal and the bolus check.
        if (s.useNightscout && s.isNsConfigured() && (s.mealReminderEnabled || s.bolusReminderEnabled)) {
            val treatments = c.nightscoutRepository.fetchTreatmentsAround(now, 180, 0)
            if (s.mealReminderEnabled) {
                treatments.filter { t ->
                    val at = t.date ?: parseNsIsoToMs(t.created_at) ?: return@filter false
                    SharedMealReminderLogic.hasEnoughCarbs(t.carbs ?: 0.0, s.mealReminderMinCarbs.toDouble()) &&
                        !SharedMealReminderLogic.isCarbCamTreatment(t.enteredBy, t.notes) &&
                        SharedMealReminderLogic.isOldEnoughForReminder(at, now)
                }.forEach { t ->
                    once("meal:${t._id ?: t.created_at}", I18n.mealReminderNotifTitle, I18n.mealReminderBody(t.carbs!!.roundToInt()), "scan")
                }
            }
            if (s.bolusReminderEnabled) {
                // Only the times of treatments with a bolus are kept, to match them against the
                // meals below.
                val boluses = treatments.filter { SharedMealReminderLogic.hasBolus(it.insulin) }
                    .mapNotNull { it.date ?: parseNsIsoToMs(it.created_at) }
                c.nightscoutRepository.loadCachedMeals(20)
                    .filter { m ->
                        SharedMealReminderLogic.isMealEligibleForBolusReminder(m.createdAtMs, now) &&
                            boluses.none { b -> SharedMealReminderLogic.isBolusForMeal(m.createdAtMs, b) }
                    }
                    .forEach { m -> once("bolus:${m.nsId}", I18n.bolusReminderNotifTitle, I18n.bolusReminderBody(m.userCarbs ?: m.aiCarbs), "verlauf") }
            }
        }
        if (s.engagementReminderEnabled) {
            // With no cached meal the last meal time is 0.
            val lastMeal = c.nightscoutRepository.loadCachedMeals(1).firstOrNull()?.createdAtMs ?: 0L
            // The time of the last inactivity notice is stored below, so the shared logic can
            // space them out.
            if (SharedEngagementReminder.shouldNotifyInactive(now, lastMeal, prefs.getLong(KEY_LAST_INACTIVE, 0L))) {
                ReminderNotifications.post(ctx, ID_INACTIVE, I18n.engagementInactiveTitle, I18n.engagementInactiveBody, "scan")
                prefs.edit().putLong(KEY_LAST_INACTIVE, now).apply()
            }
        }
        if (s.mealtimeQuestionReminderEnabled) {
            val times = c.nightscoutRepository.loadCachedMeals(500).map { it.createdAtMs }
            // A stored 0 means "never asked" and is passed on as null.
            val lastAsk = prefs.getLong(KEY_LAST_ASK, 0L).takeIf { it > 0 }
            SharedMealTimePattern.decideAsk(times, now, lastAsk, prefs.getString(KEY_LAST_ASK_SLOT, null))?.let { ask ->
                val meal = when (ask.slotKey) { "breakfast" -> I18n.breakfast; "lunch" -> I18n.lunch; else -> I18n.dinner }
                ReminderNotifications.post(ctx, ID_MEALTIME, I18n.mealtimeQuestionNotifTitle, I18n.mealtimeQuestionBody(meal), "scan")
                // Both the time and the slot are stored so the next decideAsk call knows what was
                // asked last.
                prefs.edit().putLong(KEY_LAST_ASK, now).putString(KEY_LAST_ASK_SLOT, ask.slotKey).apply()
            }
        }
        // The list is trimmed by the shared logic before saving and is written on every run, also
        // when nothing was posted.
        prefs.edit().putString(KEY_NOTIFIED, SharedMealReminderLogic.trimNotifiedIds(notified).joinToString(",")).apply()
        return Result.success()
    }

    companion object {
        const val PREFS = "carbcam_reminder"
        private const val KEY_NOTIFIED = "notified_ids"
        private const val KEY_LAST_INACTIVE = "last_inactivity_notif_ms"
        private const val ID_INACTIVE = 4711
        private const val ID_MEALTIME = 4713
        private const val KEY_LAST_ASK = "last_mealtime_ask_ms"
        private const val KEY_LAST_ASK_SLOT = "last_mealtime_ask_slot"
    }
}

/**
 * One run of the restaurant reminder: where the device has stayed past the dwell time, away from
 * home and from blocked places, it asks whether a meal should be logged.
 */
class RestaurantReminderWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val ctx = applicationContext
        val c = (ctx as CarbCamApp).container
        val s = c.settingsStore.data.first()
        // Skips return success, so WorkManager does not retry them.
        if (!s.restaurantReminderEnabled || !c.locationRepository.hasPermission()) return Result.success()
        val (lat, lng) = c.locationRepository.captureCoordinates() ?: return Result.success()
        // A home latitude of 0.0 means no home is set; otherwise any position within the home
        // radius ends the run.
        if (s.restaurantReminderHomeLat != 0.0 && SharedRestaurantReminder.distanceMeters(
                s.restaurantReminderHomeLat, s.restaurantReminderHomeLng, lat, lng) <= s.restaurantReminderHomeRadiusM
        ) return Result.success()
        val repo = RestaurantReminderRepository(ctx)
        // The dwell time is set in minutes; for example 20 minutes becomes 20 × 60_000 = 1_200_000
        // ms.
        val d = SharedRestaurantReminder.evaluate(repo.loadState(true), lat, lng, System.currentTimeMillis(), s.restaurantReminderDwellMin * 60_000L)
        if (d.action == SharedRestaurantReminder.Action.IDLE) return Result.success()
        // The anchor is saved for every non-idle decision, before the check below, so the next run
        // continues from it.
        repo.saveAnchor(d.anchor)
        val anchor = d.anchor ?: return Result.success()
        if (d.action == SharedRestaurantReminder.Action.CHECK_AND_FIRE) {
            // A failed or nameless place lookup falls back to the generic body.
            val place = runCatching { c.locationRepository.captureLocation()?.name }.getOrNull()
            val body = place?.let { I18n.restaurantReminderNotificationBody(it) } ?: I18n.restaurantReminderNotificationBodyGeneric
            // Each action gets its own request code (1, 2, 3) so the three broadcasts do not
            // replace one another; each carries the anchor's coordinates for blocking.
            fun action(label: String, what: String, code: Int) = NotificationCompat.Action(0, label, PendingIntent.getBroadcast(
                ctx, code, Intent(ctx, RestaurantReminderReceiver::class.java).setAction(what)
                    .putExtra("lat", anchor.lat).putExtra("lng", anchor.lng),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            ))
            ReminderNotifications.post(ctx, ID, I18n.restaurantReminderNotificationTitle, body, "scan", listOf(
                action(I18n.restaurantReminderActionSnooze30m, ACTION_SNOOZE_30M, 1),
                action(I18n.restaurantReminderActionSnooze2h, ACTION_SNOOZE_2H, 2),
                action(I18n.restaurantReminderActionBlockPlace, ACTION_BLOCK, 3),
            ))
            // The anchor's grid cell is marked as fired after posting.
            repo.markFired(SharedRestaurantReminder.gridKey(anchor.lat, anchor.lng))
        }
        return Result.success()
    }

    companion object {
        /**
         * The same ID is used to post the notification and, in the receiver, to remove it.
         */
        const val ID = 4712
        const val ACTION_SNOOZE_30M = "de.be10.carbcam.RESTAURANT_SNOOZE_30M"
        const val ACTION_SNOOZE_2H = "de.be10.carbcam.RESTAURANT_SNOOZE_2H"
        const val ACTION_BLOCK = "de.be10.carbcam.RESTAURANT_BLOCK"
    }
}

/** The restaurant reminder's actions: snooze 30 min or 2 h, or never remind at this place. */
class RestaurantReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val repo = RestaurantReminderRepository(context)
        val now = System.currentTimeMillis()
        when (intent.action) {
            RestaurantReminderWorker.ACTION_SNOOZE_30M -> repo.setSnoozeUntil(now + SharedRestaurantReminder.SNOOZE_30M_MS)
            RestaurantReminderWorker.ACTION_SNOOZE_2H -> repo.setSnoozeUntil(now + SharedRestaurantReminder.SNOOZE_2H_MS)
            // Without coordinates in the intent, 0.0 is passed for both.
            RestaurantReminderWorker.ACTION_BLOCK -> repo.blockPlace(intent.getDoubleExtra("lat", 0.0), intent.getDoubleExtra("lng", 0.0))
            else -> return
        }
        // Only a known action gets here; any other action returns above and leaves the
        // notification showing.
        context.getSystemService(android.app.NotificationManager::class.java)?.cancel(RestaurantReminderWorker.ID)
    }
}
