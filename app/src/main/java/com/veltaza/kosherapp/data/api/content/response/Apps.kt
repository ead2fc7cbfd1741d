package com.veltaza.kosherapp.data.api.content.response

import androidx.annotation.Keep
import java.io.Serializable
import unnamed.so

@Keep
class Apps : Serializable {
    @so("success")
    var success: Boolean = false

    /**
     * Defaults keep data and pagination non-null when the response omits them.
     */
    @so("data")
    var data: Data = Data()

    @Keep
    inner class Data : Serializable {
        @so("apps")
        var apps: ArrayList<AppsList> = arrayListOf()

        @so("pagination")
        var pagination: Pagination = Pagination()
    }

    @Keep
    inner class Pagination : Serializable {
        @so("limit")
        var limit: Int = 0

        @so("offset")
        var offset: Int = 0

        @so("total")
        var total: Int = 0
    }
}
