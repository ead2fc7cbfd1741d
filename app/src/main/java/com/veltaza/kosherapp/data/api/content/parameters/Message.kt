package com.veltaza.kosherapp.data.api.content.parameters

import androidx.annotation.Keep
import unnamed.so

@Keep
class Message {
    @so("message")
    var message: String = ""
}
