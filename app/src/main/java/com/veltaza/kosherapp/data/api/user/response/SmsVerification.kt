/*
 * Result of SMS verification, with success and block flags plus an integer code, all false or zero
 * by default.
 */
package com.veltaza.kosherapp.data.api.user.response

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
class SmsVerification {
    @SerializedName("success")
    var success = false

    @SerializedName("is_blocked")
    var isBlocked = false

    @SerializedName("code")
    var code = 0
}
