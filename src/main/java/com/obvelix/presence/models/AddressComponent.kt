/*
 * Holds one address part: long and short names plus type tags.
 */
package com.obvelix.presence.models

data class AddressComponent(
    val long_name: String,
    val short_name: String,
    val types: List<String>
)
