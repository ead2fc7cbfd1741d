package com.veltaza.kosherapp.data.api.user.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
class AskData {
    @SerializedName("category_id")
    var category_id: Int = 0

    @SerializedName("title")
    var title: String = ""

    @SerializedName("description")
    var description: String = ""
}
