package de.be10.carbcam.data.api

import de.be10.carbcam.shared.api.UsdaSearchResponse
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit barcode lookup returns at most one branded match by default; Response wrapping means
 * error statuses don't throw, so callers must check success.
 */
interface UsdaFoodApi {
    /**
     * Look up a food by barcode.
     *
     * Sends the install id in the `X-CarbCam-Install-Id` header and the app
     * version in the `X-CarbCam-Version` header.
     */
    @GET("{lang}/carbcam-usda.html")
    suspend fun searchByBarcode(
        @Path("lang") lang: String,
        @Query("query") barcode: String,
        @Header("X-CarbCam-Install-Id") installId: String,
        @Header("X-CarbCam-Version") version: String,
        @Query("dataType") dataType: String = "Branded",
        @Query("pageSize") pageSize: Int = 1
    ): Response<UsdaSearchResponse>
}
