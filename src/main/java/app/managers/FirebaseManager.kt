/*
 * Each method reads FirebaseAuth's current user anew, so answers change as soon as the user signs
 * in or out. fetchUserId calls its callback at once, on the caller's thread.
 */
package app.managers

import android.content.Context
import com.google.firebase.auth.FirebaseAuth

/**
 * The app's view of the Firebase user that the Dart UI signs in; every value is null when signed
 * out.
 */
class FirebaseManager(context: Context) {

    fun isUserAuthenticated(): Boolean = FirebaseAuth.getInstance().currentUser != null

    companion object {
        fun getUserId(): String? = FirebaseAuth.getInstance().currentUser?.uid

        fun getDisplayName(): String? = FirebaseAuth.getInstance().currentUser?.displayName

        fun fetchUserId(callback: (String?) -> Unit) = callback(getUserId())
    }
}
