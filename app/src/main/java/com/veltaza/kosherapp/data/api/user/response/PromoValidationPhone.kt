package com.veltaza.kosherapp.data.api.user.response

import androidx.annotation.Keep

/**
 * Property names double as JSON keys, and both are non-null.
 */
@Keep
data class PromoValidationPhone(
    val phone: String,
    val imei: String
)
