/*
 * Gson-mapped description of one app in a content API reply, Serializable so it can be passed
 * through Java serialization.
 */
package com.veltaza.kosherapp.data.api.content.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every parameter has a default, so a missing JSON key leaves its default value. The key
 * created_at fills time, and is_content_blocked is true when absent. suggestions nests the same
 * type, so one entry can carry other app entries.
 */
@Keep
data class AppsList(
    @SerializedName(value = "id")
    var id: Int = 0,
    @SerializedName(value = "image")
    var image: String? = null,
    @SerializedName(value = "title")
    var title: String = "",
    @SerializedName(value = "description")
    var description: String = "",
    @SerializedName(value = "screens")
    var screens: ArrayList<String>? = null,
    @SerializedName(value = "created_at")
    var time: Int = 0,
    @SerializedName(value = "version")
    var version: String? = null,
    @SerializedName(value = "owner")
    var owner: String? = null,
    @SerializedName(value = "suggestions")
    var suggestions: ArrayList<AppsList>? = null,
    @SerializedName(value = "background")
    var background: String = "",
    @SerializedName(value = "is_content_blocked") var contentBocked: Boolean = true,
    @SerializedName(value = "package") val packageName: String? = null
) : Serializable
