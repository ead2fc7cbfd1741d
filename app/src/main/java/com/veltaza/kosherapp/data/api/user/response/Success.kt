package com.veltaza.kosherapp.data.api.user.response

import androidx.annotation.Keep
import java.io.Serializable
import com.google.gson.annotations.SerializedName

@Keep
open class Success : Serializable {
    @SerializedName("success")
    var success: Boolean = false

    @SerializedName("error")
    var error: String? = null
}
