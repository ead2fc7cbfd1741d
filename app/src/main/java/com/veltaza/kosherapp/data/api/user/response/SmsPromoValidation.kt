/*
 * Pairs a phone number with a numeric code for promo validation.
 */
package com.veltaza.kosherapp.data.api.user.response

import androidx.annotation.Keep

@Keep
data class SmsPromoValidation(
    val phone: String,
    val code: Int
)
