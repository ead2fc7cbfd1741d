/*
 * The getLevels response: ResponseSimple's fields plus a list of UserLevel entries.
 */
package com.veltaza.kosherapp.data.api.content.response

import androidx.annotation.Keep

@Keep
data class UserLevels(
    val data: ArrayList<UserLevel>
) : ResponseSimple()
