/*
 * Retrofit builds the implementation from these annotations. Gson turns each request model into
 * the JSON body, the two query values are URL-encoded, and Call<Void> reads no response body.
 * Nothing is sent until a Call is executed or enqueued.
 */
package w9

import com.obvelix.presence.models.SetLocalityRequest
import com.obvelix.presence.models.SetLocationRequest
import com.obvelix.presence.models.SetPlaceRequest
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The presence server's calls: each posts its request as a JSON body for the user named in the
 * query.
 */
interface ApiService {
    @POST("location")
    fun setLocation(
        @Body request: SetLocationRequest,
        @Query("user_id") userId: String,
        @Query("display_name") displayName: String
    ): Call<Void>

    @POST("locality")
    fun setLocality(
        @Body request: SetLocalityRequest,
        @Query("user_id") userId: String,
        @Query("display_name") displayName: String
    ): Call<Void>

    @POST("place")
    fun setPlace(
        @Body request: SetPlaceRequest,
        @Query("user_id") userId: String,
        @Query("display_name") displayName: String
    ): Call<Void>
}
