/*
 * Request keyed by a required id, with empty title, zero application id and no content blocking by
 * default.
 */
package com.veltaza.kosherapp.data.managers

import androidx.annotation.Keep

@Keep
data class RequestData(
    val id: Long,
    val title: String = "",
    val applicationId: Int = 0,
    val blockContent: Boolean = false
)
