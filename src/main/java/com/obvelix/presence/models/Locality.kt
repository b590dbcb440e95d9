/*
 * Holds a place's ISO code, city and country, each possibly absent.
 */
package com.obvelix.presence.models

data class Locality(
    val iso: String?,
    val city: String?,
    val country: String?
)
