/*
 * Carries the user name, image, magic words and required coordinates for a location update.
 */
package com.obvelix.presence.models

data class SetLocationRequest(
    val user_name: String?,
    val user_image_url: String?,
    val my_magic_words: List<MagicWord>?,
    val longitude: Double,
    val latitude: Double
)
