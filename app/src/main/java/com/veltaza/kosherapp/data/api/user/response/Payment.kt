/*
 * Payment status response with success and status flags and a paid_until string, empty until
 * filled.
 */
package com.veltaza.kosherapp.data.api.user.response

import androidx.annotation.Keep

import unnamed.SerializedName

@Keep
class Payment {
    @SerializedName("status")
    var status = false

    @SerializedName("success")
    var success = false

    @SerializedName("paid_until")
    var paid_until = ""

}
