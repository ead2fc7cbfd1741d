/*
 * One city entry, an integer id with its display name.
 */
package com.veltaza.kosherapp.data.api.user.response

import androidx.annotation.Keep

@Keep
data class City(
    val id: Int,
    val name: String
)
