package com.veltaza.kosherapp.data.api.content.response

import androidx.annotation.Keep
import java.io.Serializable
import unnamed.so

@Keep
class App : Serializable {
    /**
     * data stays null when the response omits it, so check before use.
     */
    @so("data")
    var data: AppsList? = null

    @so("success")
    var success: Boolean = false
}
