/*
 * Runs BillingManager under Robolectric, where no Play Billing service answers. The test goes
 * through connect, loadProducts and restore, then expects every exposed state to stay empty and
 * onPurchaseVerified never to run. It then checks how ProductCatalog maps pack sizes to base plan
 * ids and back.
 */
package de.be10.carbcam.billing

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import de.be10.carbcam.data.api.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BillingManagerTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun withoutPlayBillingNothingBecomesPaid() = runBlocking {
        // The callback counts every verified purchase, and nothing may be verified here.
        var verified = 0
        val manager = BillingManager(
            context = context,
            backendClient = BillingBackendClient(ApiClient.carbCamProxyApi, null),
            log = null,
            installIdProvider = { "test-install" },
            packageName = context.packageName,
            onPurchaseVerified = { verified++ },
        )
        // close() sits in finally so the manager is closed even when an assertion fails.
        try {
            manager.connect()
            manager.loadProducts()
            manager.restore()
            // The load counts as attempted even though no product details arrived.
            assertTrue(manager.productsLoadAttempted.value)
            assertNull(manager.productDetails.value)
            assertTrue(manager.bonusProductDetails.value.isEmpty())
            assertNull(manager.activePurchase.value)
            assertNull(manager.activeBasePlanId.value)
            assertFalse(manager.activeIsTrial.value)
            assertEquals(0, verified)
        } finally {
            manager.close()
        }
    }

    @Test
    fun catalogMapsPackSizesAndBasePlans() {
        assertEquals("pack25", ProductCatalog.basePlanId(25))
        // 7 is not a pack size, so it has no base plan id.
        assertNull(ProductCatalog.basePlanId(7))
        assertEquals(25, ProductCatalog.packSize("pack25"))
        // Each pack size has exactly one base plan id.
        assertEquals(ProductCatalog.sortedPackSizes.size, ProductCatalog.allBasePlanIds.size)
    }
}
