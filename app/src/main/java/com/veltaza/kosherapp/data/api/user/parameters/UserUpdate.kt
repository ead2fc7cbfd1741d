/*
 * The userUpdate body; property names are the keys, and email defaults to null.
 */
package com.veltaza.kosherapp.data.api.user.parameters

import androidx.annotation.Keep

@Keep
data class UserUpdate(
    val full_name: String, val sex: String, val city_id: Int, val email: String? = null
)
