/*
 * SMS verification payload holding the phone, level, received code, IMEI, agent code and promo
 * code.
 */
package com.veltaza.kosherapp.data.api.user.response

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
class SmsCode {

    @SerializedName("phone")
    var phone: String?=null

    @SerializedName("level")
    var level = 0

    /**
     * Read from the code key into smsCode, and null until set.
     */
    @SerializedName("code")
    var smsCode: String?=null

    @SerializedName("imei")
    var imei: String = ""

    @SerializedName("agent_code")
    var agentCode = ""

    @SerializedName("promo_code")
    var promocode = ""

}
