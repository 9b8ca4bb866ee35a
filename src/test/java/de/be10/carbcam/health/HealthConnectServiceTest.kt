/*
 * Checks that HealthConnectService asks only for one write permission, and that without Health
 * Connect its permission check, write and delete all return false.
 */
package de.be10.carbcam.health

import androidx.test.core.app.ApplicationProvider
import de.be10.carbcam.data.repository.LogRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** There is no Health Connect under Robolectric, so the service must report it as unavailable. */
@RunWith(RobolectricTestRunner::class)
class HealthConnectServiceTest {

    private val service = HealthConnectService(ApplicationProvider.getApplicationContext(), LogRepository())

    @Test
    fun asksOnlyForWritingNutrition() {
        // The expected set is exact, so adding any read or other permission breaks this test.
        assertEquals(setOf("android.permission.health.WRITE_NUTRITION"), service.permissions)
    }

    @Test
    fun withoutHealthConnectNothingIsWrittenOrDeleted() = runBlocking {
        assertFalse(service.hasPermission())
        assertFalse(service.writeMeal("e1", 1_700_000_000_000L, 45, 520, 12, 20, "Pasta"))
        // Deleting uses the same entry id and time as the write that would have created the meal.
        assertFalse(service.deleteMeal("e1", 1_700_000_000_000L))
    }
}
