/*
 * Models a package-list reply: a success flag plus entries, each with an id, a name and a
 * content-blocked flag.
 */
package com.veltaza.kosherapp.data.api.content.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Packages(
    @SerializedName(value = "success")
    val success: Boolean,
    @SerializedName(value = "data")
    val data: ArrayList<Data>
) {
    /**
     * The default of true applies only when built in Kotlin; Gson has no no-argument constructor
     * to call here, so a missing is_content_blocked key reads as false.
     */
    @Keep
    data class Data(
        @SerializedName(value = "id")
        val id: Int,
        @SerializedName(value = "name")
        val name: String,
        @SerializedName(value = "is_content_blocked")
        val blocked: Boolean = true
    )
}
