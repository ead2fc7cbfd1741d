/*
 * Response wrapper pairing a success flag with the list of cities.
 */
package com.veltaza.kosherapp.data.api.user.response

import androidx.annotation.Keep

@Keep
data class Cities(
    val success: Boolean,
    val data: ArrayList<City>
)
