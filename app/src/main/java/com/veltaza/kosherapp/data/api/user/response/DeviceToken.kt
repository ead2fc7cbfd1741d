/*
 * Holds a single device token string, which may be null.
 */
package com.veltaza.kosherapp.data.api.user.response

import androidx.annotation.Keep

@Keep
data class DeviceToken(
    val device_token: String?
)
