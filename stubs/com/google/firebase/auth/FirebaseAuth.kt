/*
 * getInstance needs no initialized FirebaseApp here, unlike Firebase, which throws.
 */
package com.google.firebase.auth

// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which the package
// registries used for this build do not serve. The app signs in through its own server and keeps
// the session in ServerSessionStore, so there is never a Firebase user here: currentUser is null.

class FirebaseAuth private constructor() {

    val currentUser: FirebaseUser?
        get() = null

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser(val uid: String)
