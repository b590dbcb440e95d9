/*
 * Wraps a single optional place string for a place update request.
 */
package com.obvelix.presence.models

data class SetPlaceRequest(
    val place: String?
)
