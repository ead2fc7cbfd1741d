/*
 * User profile from the server with id, name, level and phone.
 */
package com.veltaza.kosherapp.data.api.user.response

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class User(
    val id: Int,
    val username: String,
    val level: Int,
    val phone: String,
    @SerializedName("paid_until")
    val paidUntil: String?
)
