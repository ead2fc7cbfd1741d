package unnamed

import com.google.gson.annotations.SerializedName

import androidx.annotation.Keep

@Keep
open class GenericApiResponse {
    @SerializedName("success")
    var success: Boolean = false

    @SerializedName("error")
    var error: String? = null

    @SerializedName("url")
    var url: String? = null

    @SerializedName("data")
    var data: Any? = null
}
