/*
 * Pairs a tag string with an optional visibility flag; both may be null.
 */
package com.obvelix.presence.models

data class MagicWord(
    val tag: String?,
    val visible: Boolean?
)
