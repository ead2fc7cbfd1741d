/*
 * Response for a single app. data stays null when the JSON has no "data" key, and success stays
 * false unless it is sent.
 */
package com.veltaza.kosherapp.data.api.content.response

import androidx.annotation.Keep
import java.io.Serializable
import com.google.gson.annotations.SerializedName

@Keep
class App : Serializable {
    @SerializedName("data")
    var data: AppsList? = null

    @SerializedName("success")
    var success: Boolean = false
}
