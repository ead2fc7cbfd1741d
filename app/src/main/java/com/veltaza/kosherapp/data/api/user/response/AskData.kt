package com.veltaza.kosherapp.data.api.user.response

import androidx.annotation.Keep
import unnamed.so

@Keep
class AskData {
    @so("category_id")
    var category_id: Int = 0

    @so("title")
    var title: String = ""

    @so("description")
    var description: String = ""
}
