/*
 * Reply for a payment check: a nullable success flag and a Payment object whose blocked flag comes
 * from the payment_pop_up key.
 */
package com.veltaza.kosherapp.data.api.content.response

import androidx.annotation.Keep
import unnamed.SerializedName

@Keep
data class PaymentResponse(
    @SerializedName(value = "success")
    val success:Boolean? = false,
    val data: Payment?) {
    @Keep
    data class Payment(
        @SerializedName("payment_pop_up")
        val blocked: Boolean?
    )
}
