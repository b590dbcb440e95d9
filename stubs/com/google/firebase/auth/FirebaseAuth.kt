// Stand-in for Firebase Auth, a sign-in service whose client is not served here. It starts signed
// out; only the example's or a test's own call of signIn or signOut changes that.
package com.google.firebase.auth

class FirebaseAuth private constructor() {
    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun signIn(uid: String, displayName: String?) {
        currentUser = FirebaseUser(uid, displayName)
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        /**
         * Needs no FirebaseApp, unlike the real getInstance, which throws without one.
         */
        @JvmStatic
        fun getInstance() = instance
    }
}

class FirebaseUser(val uid: String, val displayName: String?)
