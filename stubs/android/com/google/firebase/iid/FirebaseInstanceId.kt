/*
 * Stand-in for Firebase's instance id: one push token for this install, made here instead of by
 * Google's servers.
 */
package com.google.firebase.iid

import java.util.UUID

class FirebaseInstanceId private constructor() {

    val token: String? = UUID.randomUUID().toString()

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance() = instance
    }
}
