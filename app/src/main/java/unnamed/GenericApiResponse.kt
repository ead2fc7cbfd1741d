package unnamed

import androidx.annotation.Keep

@Keep
open class GenericApiResponse {
    @so("success")
    var success: Boolean = false

    @so("error")
    var error: String? = null

    @so("url")
    var url: String? = null

    @so("data")
    var data: Any? = null
}
