/*
 * Success response whose single data field holds the User payload.
 */
package com.veltaza.kosherapp.data.api.user.response

import androidx.annotation.Keep

@Keep
data class UserProfile(

    val data: User,

    ) : Success()
