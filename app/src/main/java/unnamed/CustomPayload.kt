package unnamed

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * The JSON of a push message's "custom" data entry: the action to run and its arguments.
 */
@Keep
class CustomPayload {
    @SerializedName("action")
    var action: String = ""

    @SerializedName("code")
    var code: Int = 0

    @SerializedName(value = "is_immediately", alternate = ["isImmediately"])
    var isImmediately: Boolean = false

    @SerializedName("title")
    var title: String = ""

    @SerializedName("subtitle")
    var subtitle: String = ""
}
