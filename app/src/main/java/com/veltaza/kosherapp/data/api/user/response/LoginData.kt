/*
 * Login response with top-level success, block and error fields, plus a nested Data payload
 * carrying the API token, user id and registration and block flags.
 */
package com.veltaza.kosherapp.data.api.user.response

import androidx.annotation.Keep

import com.veltaza.kosherapp.data.api.content.parameters.Key
import com.google.gson.annotations.SerializedName

import java.io.Serializable

@Keep
open class LoginData : Serializable {

    @SerializedName("is_blocked")
    var isBlocked = false

    @SerializedName("success")
    var success = false

    @SerializedName("error")
    var error: String = ""

    @SerializedName("data")
    var data = Data()

    @Keep
    inner class Data : Key(), Serializable {

        @SerializedName("is_blocked")
        var isBlocked = false

        @SerializedName("api_token")
        var token = ""


        @SerializedName("user_id")
        var id = 0

        @SerializedName("is_registered")
        var isRegistered = false
    }

    /**
     * Reads only the nested flags, so id 5 prints "ID:5,Registered:true,Blocked:false" whatever
     * the top-level isBlocked holds.
     */
    override fun toString(): String {
        return "ID:" + data.id + ",Registered:" + data.isRegistered + ",Blocked:" + data.isBlocked
    }
}
