package de.be10.carbcam.health

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Mass
import de.be10.carbcam.data.repository.LogRepository
import kotlinx.coroutines.CancellationException
import java.time.Duration
import java.time.Instant
import java.time.ZoneId

/**
 * Writes saved meals to Health Connect as nutrition records and deletes them again.
 *
 * Each record carries the meal's entry id as its client record id, so a meal written twice is
 * updated in place and can be deleted by that id. Where Health Connect is not available on the
 * device (or the permission is missing), every call reports that: [hasPermission] is false and
 * [writeMeal] / [deleteMeal] do nothing and return false.
 */
class HealthConnectService(
    context: Context,
    private val logRepository: LogRepository,
) {
    private val context: Context = context.applicationContext ?: context

    /** What the permission request asks for: writing nutrition records. */
    val permissions: Set<String> = setOf(HealthPermission.getWritePermission(NutritionRecord::class))

    /** True when Health Connect is available and every permission of [permissions] is granted. */
    suspend fun hasPermission(): Boolean {
        val client = clientOrNull() ?: return false
        return guarded("Health: Berechtigungen lesen", false) {
            client.permissionController.getGrantedPermissions().containsAll(permissions)
        }
    }

    /**
     * Writes one meal at [timeMs] (a one-minute interval) with the values that are known; null or
     * negative values are left out. Returns true when the record was stored.
     */
    suspend fun writeMeal(
        entryId: String,
        timeMs: Long,
        carbsG: Int?,
        kcal: Int?,
        fatG: Int?,
        proteinG: Int?,
        notes: String?,
    ): Boolean {
        val client = clientOrNull() ?: return false
        if (!hasPermission()) {
            logRepository.warn("Health: keine Schreibberechtigung", "eid=${entryId.take(8)}")
            return false
        }
        val start = Instant.ofEpochMilli(timeMs)
        val end = start.plus(MEAL_DURATION)
        val zone = ZoneId.systemDefault().rules
        val record = NutritionRecord(
            startTime = start,
            startZoneOffset = zone.getOffset(start),
            endTime = end,
            endZoneOffset = zone.getOffset(end),
            // A newer version replaces the record with the same client id.
            metadata = Metadata.manualEntry(entryId, System.currentTimeMillis()),
            totalCarbohydrate = carbsG?.takeIf { it >= 0 }?.let { Mass.grams(it.toDouble()) },
            energy = kcal?.takeIf { it >= 0 }?.let { Energy.kilocalories(it.toDouble()) },
            totalFat = fatG?.takeIf { it >= 0 }?.let { Mass.grams(it.toDouble()) },
            protein = proteinG?.takeIf { it >= 0 }?.let { Mass.grams(it.toDouble()) },
            name = notes?.takeIf { it.isNotBlank() }?.take(MAX_NAME),
        )
        return guarded("Health: Mahlzeit schreiben", false) {
            client.insertRecords(listOf(record))
            logRepository.info("Health: Mahlzeit geschrieben", "eid=${entryId.take(8)} carbs=$carbsG")
            true
        }
    }

    /**
     * Deletes the meal written for [entryId]. Without an entry id, the app's nutrition records
     * that start exactly at [timeMs] are deleted instead. Returns true when the delete went
     * through (also when there was nothing to delete).
     */
    suspend fun deleteMeal(entryId: String, timeMs: Long): Boolean {
        val client = clientOrNull() ?: return false
        if (!hasPermission()) return false
        return guarded("Health: Mahlzeit löschen", false) {
            if (entryId.isNotBlank()) {
                client.deleteRecords(NutritionRecord::class, emptyList(), listOf(entryId))
            } else {
                val start = Instant.ofEpochMilli(timeMs)
                client.deleteRecords(
                    NutritionRecord::class,
                    TimeRangeFilter.between(start, start.plusMillis(1)),
                )
            }
            logRepository.info("Health: Mahlzeit gelöscht", "eid=${entryId.take(8)} ts=$timeMs")
            true
        }
    }

    private fun clientOrNull(): HealthConnectClient? {
        val status = runCatching { HealthConnectClient.getSdkStatus(context) }
            .getOrDefault(HealthConnectClient.SDK_UNAVAILABLE)
        if (status != HealthConnectClient.SDK_AVAILABLE) return null
        return runCatching { HealthConnectClient.getOrCreate(context) }
            .onFailure { logRepository.warn("Health: Client nicht verfügbar", it.message) }
            .getOrNull()
    }

    private suspend fun <T> guarded(what: String, fallback: T, block: suspend () -> T): T = try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        logRepository.warn("$what fehlgeschlagen", "${e.javaClass.simpleName}: ${e.message}")
        fallback
    }

    private companion object {
        val MEAL_DURATION: Duration = Duration.ofMinutes(1)
        const val MAX_NAME = 100
    }
}
