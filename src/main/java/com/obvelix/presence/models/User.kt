package com.obvelix.presence.models

/**
 * Holds a user's uid, name, image URL and optional magic words.
 */
data class User(
    val uid: String,
    val name: String,
    val imageUrl: String,
    val magicWords: List<MagicWord>?
)
