/*
 * The loginWithPromocode body; its property names are the JSON keys.
 */
package com.veltaza.kosherapp.data.api.user.parameters

import androidx.annotation.Keep

@Keep
data class PromoCodeLogin(
    val promo_code: String, val imei: String, val level: Int
)
