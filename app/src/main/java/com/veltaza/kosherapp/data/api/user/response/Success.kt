package com.veltaza.kosherapp.data.api.user.response

import androidx.annotation.Keep
import java.io.Serializable
import unnamed.so

@Keep
open class Success : Serializable {
    @so("success")
    var success: Boolean = false

    @so("error")
    var error: String? = null
}
