/*
 * Calls the servers of stubs/ through ApiClient's Retrofit interfaces. It checks that a Nightscout
 * treatment can be stored and found again by its timestamp, that a wrong secret is refused with
 * 401, and that the backend answers a non-empty pack config.
 */
package de.be10.carbcam.data.api

import de.be10.carbcam.shared.util.SharedCrypto
import de.be10.carbcam.shared.util.formatNsIsoFromMs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

/** The app's own HTTP client reaches the stand-in servers of stubs/ (started before the tests). */
@RunWith(RobolectricTestRunner::class)
class ApiClientStubTest {

    private val ns = "https://nightscout.example"
    /**
     * The api-secret header carries the SHA-1 of the secret rather than the secret itself.
     */
    private val secret = SharedCrypto.sha1("carbcam-stub-secret")

    @Test
    fun nightscoutStoresATreatmentAndRefusesAWrongSecret() = runBlocking {
        // The fixed base is offset by nanoTime modulo one million, so repeated runs are unlikely
        // to reuse a timestamp and match older treatments.
        val at = 1_600_000_000_000L + System.nanoTime() % 1_000_000
        val created = ApiClient.nightscoutApi.postTreatment(
            "$ns/api/v1/treatments", secret,
            TreatmentPost("Note", formatNsIsoFromMs(at), "de.be10.carbcam", notes = "stub-check $at"),
        )
        val id = created.single()._id!!
        // With $gte and $lte both set to the same instant, only treatments created at exactly that
        // time match. The \$ stops Kotlin from reading $gte as a template.
        val found = ApiClient.nightscoutApi.getTreatments(
            "$ns/api/v1/treatments.json?find[created_at][\$gte]=${formatNsIsoFromMs(at)}&find[created_at][\$lte]=${formatNsIsoFromMs(at)}",
            secret,
        )
        // Exactly the treatment created above must match, and nothing else.
        assertEquals(listOf(id), found.map { it._id })
        assertEquals("stub-check $at", found.single().notes)

        try {
            // A wrong secret must raise HttpException; fail() only runs if the call returns
            // normally.
            ApiClient.nightscoutApi.getStatus("$ns/api/v1/status.json", SharedCrypto.sha1("wrong"))
            fail("a wrong secret must be refused")
        } catch (e: HttpException) {
            assertEquals(401, e.code())
        }
    }

    @Test
    fun backendAnswersThePackConfig() = runBlocking {
        // fetchPackConfig returns a Retrofit Response, which does not throw on HTTP errors, so
        // isSuccessful is checked explicitly.
        val response = ApiClient.carbCamProxyApi.fetchPackConfig("https://ns.vendor.example/de/carbcam-check.html")
        assertTrue(response.isSuccessful)
        assertTrue(response.body()!!.packs!!.presets.isNotEmpty())
    }
}
