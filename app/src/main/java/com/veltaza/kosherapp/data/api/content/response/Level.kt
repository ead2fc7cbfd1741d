/*
 * Carries one integer level value under the field name level.
 */
package com.veltaza.kosherapp.data.api.content.response

import androidx.annotation.Keep

@Keep
data class Level(val level: Int)
