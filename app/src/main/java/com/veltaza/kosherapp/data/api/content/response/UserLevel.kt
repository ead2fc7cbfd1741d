/*
 * A serializable level entry; the JSON key is_payment fills isPayment.
 */
package com.veltaza.kosherapp.data.api.content.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class UserLevel(
    val id: Int, val description: String, @SerializedName("is_payment") val isPayment: Boolean
) : Serializable
