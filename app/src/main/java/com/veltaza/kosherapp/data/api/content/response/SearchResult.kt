/*
 * Gson model for a search response: a success flag, error text and a list of result items.
 */
package com.veltaza.kosherapp.data.api.content.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
class SearchResult (

    @SerializedName("success")
    var success: Boolean = false,

    @SerializedName("error")
    var error: String = "",

    @SerializedName("data")
    var data: ArrayList<Data> = ArrayList(),

) {

    /**
     * Every parameter has a default, so Kotlin emits a no-arg constructor and keys missing from
     * the JSON keep their defaults; the JSON key image fills imageUrl.
     */
    @Keep
    class Data (

        @SerializedName("id")
        var id: Int = 0,

        @SerializedName("title")
        var title: String = "",

        @SerializedName("type")
        var type: String = "",

        @SerializedName("image")
        var imageUrl: String = "",

        @SerializedName("background")
        var background: String = ""

    )

}
