/*
 * Each read of retrofit builds a new Gson-converting instance from the property read anew; when
 * the property is unset, localhost:8080 is used. Retrofit rejects a base URL whose path lacks a
 * trailing slash.
 */
package w9

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the Retrofit instance for the presence server, whose base URL is the setting
 * presence.api.url (a system property).
 */
object ApiClient {
    val retrofit: Retrofit
        get() = Retrofit.Builder()
            .baseUrl(System.getProperty("presence.api.url", "http://localhost:8080/"))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
}
