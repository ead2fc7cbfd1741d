/*
 * Gson model for a paged app listing: a success flag, then a data object holding AppsList items
 * and a limit, offset and total block.
 */
package com.veltaza.kosherapp.data.api.content.response

import androidx.annotation.Keep
import java.io.Serializable
import com.google.gson.annotations.SerializedName

@Keep
class Apps : Serializable {
    @SerializedName("success")
    var success: Boolean = false

    /**
     * Defaults keep data and pagination non-null when the response omits them.
     */
    @SerializedName("data")
    var data: Data = Data()

    /**
     * As inner classes, Data and Pagination each hold a reference to their enclosing Apps
     * instance.
     */
    @Keep
    inner class Data : Serializable {
        @SerializedName("apps")
        var apps: ArrayList<AppsList> = arrayListOf()

        @SerializedName("pagination")
        var pagination: Pagination = Pagination()
    }

    @Keep
    inner class Pagination : Serializable {
        @SerializedName("limit")
        var limit: Int = 0

        @SerializedName("offset")
        var offset: Int = 0

        /**
         * A missing pagination block leaves limit, offset and total at zero.
         */
        @SerializedName("total")
        var total: Int = 0
    }
}
