/*
 * Declares the suspending Retrofit calls the app uses to read and write a Nightscout server's
 * glucose entries, profiles, status, treatments and foods. Every method takes the complete request
 * URL, so the caller builds host, path and query, and the client's base URL does not decide where
 * a call goes. Calls that return a model type throw on a non-success HTTP status. Calls that
 * return Response hand the status and raw body back to the caller to check.
 */
package de.be10.carbcam.data.api

import de.be10.carbcam.shared.api.NsEntry
import de.be10.carbcam.shared.api.NsFood
import de.be10.carbcam.shared.api.NsProfile
import de.be10.carbcam.shared.api.NsStatus
import de.be10.carbcam.shared.api.NsTreatment
import de.be10.carbcam.shared.api.NsV3Auth
import de.be10.carbcam.shared.api.NsV3CreateResult
import de.be10.carbcam.shared.api.NsV3EntriesResult
import de.be10.carbcam.shared.api.NsV3ProfileResult
import de.be10.carbcam.shared.api.NsV3TreatmentsResult
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Url

/**
 * Nightscout REST v1 mit `api-secret`-Header (SHA1) sowie API v3 mit Header-Map.
 * Deckt Entries/Profile/Status/Treatments inkl. Editieren (PUT) und Löschen (DELETE) ab.
 * Dynamische URLs über @Url.
 */
interface NightscoutApi {

    /**
     * The header value is sent exactly as passed, so the caller must supply the already-prepared
     * secret.
     */
    @GET
    suspend fun getEntries(@Url url: String, @Header("api-secret") apiSecretSha1: String): List<NsEntry>

    @GET
    suspend fun getProfile(@Url url: String, @Header("api-secret") apiSecretSha1: String): List<NsProfile>

    @GET
    suspend fun getStatus(@Url url: String, @Header("api-secret") apiSecretSha1: String): NsStatus

    @GET
    suspend fun getTreatments(@Url url: String, @Header("api-secret") apiSecretSha1: String): List<NsTreatment>

    /**
     * The fixed Content-Type goes with the body the converter serializes from TreatmentPost, and
     * the server's reply is parsed as a list of treatments.
     */
    @Headers("Content-Type: application/json")
    @POST
    suspend fun postTreatment(
        @Url url: String, @Header("api-secret") apiSecretSha1: String, @Body body: TreatmentPost,
    ): List<NsTreatment>

    /**
     * With no return type, only success or an exception reaches the caller, and any response body
     * is dropped.
     */
    @Headers("Content-Type: application/json")
    @PUT
    suspend fun putTreatment(
        @Url url: String, @Header("api-secret") apiSecretSha1: String, @Body body: TreatmentPut,
    )

    /**
     * Which treatment gets deleted depends entirely on the URL the caller builds.
     */
    @DELETE
    suspend fun deleteTreatment(@Url url: String, @Header("api-secret") apiSecretSha1: String)

    // REST v1 — Food-Collection
    @GET
    suspend fun getFoods(@Url url: String, @Header("api-secret") apiSecretSha1: String): List<NsFood>

    /**
     * Unlike postTreatment, the reply is parsed as a single food object rather than a list.
     */
    @Headers("Content-Type: application/json")
    @POST
    suspend fun postFood(
        @Url url: String, @Header("api-secret") apiSecretSha1: String, @Body body: FoodPost,
    ): NsFood
    // API v3: Auth-Aufruf ohne Header, alle weiteren Aufrufe mit Header-Map.

    @GET
    suspend fun nsV3Auth(@Url url: String): NsV3Auth  // ohne Auth-Header

    // v3 beliebiger Pfad — roher Response-Body.
    @GET
    suspend fun nsV3GetRaw(@Url url: String, @HeaderMap headers: Map<String, String>): Response<ResponseBody>

    // v3 Treatments:
    @GET
    suspend fun nsV3GetTreatments(@Url url: String, @HeaderMap headers: Map<String, String>): NsV3TreatmentsResult

    /**
     * The created document's reply is parsed into NsV3CreateResult, and a non-success status
     * throws instead of returning.
     */
    @Headers("Content-Type: application/json")
    @POST
    suspend fun nsV3PostTreatment(
        @Url url: String, @HeaderMap headers: Map<String, String>, @Body body: TreatmentDocV3,
    ): NsV3CreateResult

    /**
     * Because this returns Response, an HTTP error does not throw here, so the caller must inspect
     * the status code itself.
     */
    @Headers("Content-Type: application/json")
    @PUT
    suspend fun nsV3PutTreatment(
        @Url url: String, @HeaderMap headers: Map<String, String>, @Body body: TreatmentDocV3,
    ): Response<ResponseBody>

    /**
     * One delete serves any v3 URL, and, as with the v3 PUT, failures come back as a status code
     * rather than an exception.
     */
    @DELETE
    suspend fun nsV3Delete(@Url url: String, @HeaderMap headers: Map<String, String>): Response<ResponseBody>

    // v3 read-only:
    @GET
    suspend fun nsV3GetEntries(@Url url: String, @HeaderMap headers: Map<String, String>): NsV3EntriesResult

    /**
     * Profiles arrive wrapped in NsV3ProfileResult, unlike the v1 getProfile, which returns a
     * plain list.
     */
    @GET
    suspend fun nsV3GetProfile(@Url url: String, @HeaderMap headers: Map<String, String>): NsV3ProfileResult
}
