package com.veltaza.kosherapp.data.api.content.parameters

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
class Message {
    @SerializedName("message")
    var message: String = ""
}
