/*
 * Device registration body in which only level has no default.
 */
package com.veltaza.kosherapp.data.api.user.response

import android.os.Build

import androidx.annotation.Keep

@Keep
data class UserDeviceToken(
    var device_token: String? = null,
    var device: String? = null,
    var model: String? = null,
    var serial_number: String? = null,
    var imei: String? = null,
    val level: Int,
    val app_version: String = "3.0.2_255",
    val android_version: Int = Build.VERSION.SDK_INT
)
