/*
 * Gson model of common reply fields (a success flag, an error, a url and untyped data), with names
 * fixed by SerializedName.
 */
package unnamed

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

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
