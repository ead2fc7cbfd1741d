/*
 * Generic envelope that adds a typed data payload to the success and error fields inherited from
 * ResponseSimple.
 */
package com.veltaza.kosherapp.data.api.content.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
class Response<Data>(@SerializedName(FIELD_DATA) var data: Data? = null) : ResponseSimple() {

    companion object {

        const val FIELD_DATA = "data"
        const val FIELD_SUCCESS = "success"
        const val FIELD_ERROR = "error"

        @JvmStatic
        fun <Data> create(data: Data): Response<Data> {
            return Response(data)
        }
    }
}
