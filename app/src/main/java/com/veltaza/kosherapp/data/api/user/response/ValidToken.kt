/*
 * Success response carrying a token string, which may be null.
 */
package com.veltaza.kosherapp.data.api.user.response

import androidx.annotation.Keep

@Keep
data class ValidToken(val token: String?) : Success()
