/*
 * Stand-in for Firebase Cloud Messaging's message: who sent it and its data entries.
 */
package com.google.firebase.messaging

class RemoteMessage(val from: String?, val data: Map<String, String>)
