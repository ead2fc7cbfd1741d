/*
 * Phone and IMEI default to null, while the agent code, serialized as agent_code, defaults to an
 * empty string.
 */
package com.veltaza.kosherapp.data.api.user.response

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
class Phone {
    @SerializedName("imei")
    var imei: String?=null

    @SerializedName("phone")
    var phone: String?=null

    @SerializedName("agent_code")
    var collabarationId = ""
}
