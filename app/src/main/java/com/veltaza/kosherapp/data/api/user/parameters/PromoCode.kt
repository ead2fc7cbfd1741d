/*
 * The promoCode request body; Gson writes promocode under the key promo_code.
 */
package com.veltaza.kosherapp.data.api.user.parameters

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
class PromoCode {
    @SerializedName("promo_code")
    var promocode: String? = null
}
