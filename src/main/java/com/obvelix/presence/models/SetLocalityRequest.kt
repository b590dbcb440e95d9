/*
 * Carries the city, country, ISO code and notification list for a locality update.
 */
package com.obvelix.presence.models

data class SetLocalityRequest(
    val city: String?,
    val country: String?,
    val iso: String?,
    val for_notification: List<String>?
)
