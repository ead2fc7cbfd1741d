/*
 * Gson wrapper for a list of strings read from the JSON data key.
 */
package com.veltaza.kosherapp.data.api.content.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
class BlackIpList {
    @SerializedName(value = "data")
    var list: ArrayList<String> = arrayListOf()
}
