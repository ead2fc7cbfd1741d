/*
 * Base reply shape with a success flag that defaults to false and an error string that defaults to
 * empty.
 */
package com.veltaza.kosherapp.data.api.content.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
open class ResponseSimple {
    /**
     * The JSON key success fills the property succes.
     */
    @SerializedName(value = "success") var succes: Boolean = false
    @SerializedName(value = "error") var error: String = ""
}
