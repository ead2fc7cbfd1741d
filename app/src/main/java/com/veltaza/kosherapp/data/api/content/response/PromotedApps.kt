/*
 * Groups promoted app entries with a background string. Categories.Data holds one of these, and
 * both fields default to empty.
 */
package com.veltaza.kosherapp.data.api.content.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
class PromotedApps : Serializable {
    @SerializedName(value = "background")
    var background: String = ""
    @SerializedName(value = "data")
    var promotedData: ArrayList<AppsList> = arrayListOf()
}
