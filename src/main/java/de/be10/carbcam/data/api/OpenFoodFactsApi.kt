package de.be10.carbcam.data.api

import de.be10.carbcam.shared.api.OffProduct
import de.be10.carbcam.shared.api.OffSearchResponse
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Open Food Facts: Produktdaten per Barcode und Namenssuche.
 * Read-only, ohne Auth. Pfade relativ zur Base-URL des Retrofit-Clients.
 */
interface OpenFoodFactsApi {

    /**
     * Returns Response so an unknown barcode's error status is readable instead of thrown; fields
     * trims the payload.
     */
    @GET("api/v2/product/{barcode}.json?fields=product_name,nutriments,brands,quantity,image_front_url")
    suspend fun getProduct(@Path("barcode") barcode: String): Response<OffProduct>

    /**
     * page_size=3 caps the search at three products.
     */
    @GET("cgi/search.pl?action=process&json=true&page_size=3&fields=product_name,nutriments,brands")
    suspend fun searchByName(@Query("search_terms") query: String): Response<OffSearchResponse>
}
