/*
 * Holds contact details as four non-null strings, with no JSON key annotations.
 */
package com.veltaza.kosherapp.data.api.content.response

import androidx.annotation.Keep

@Keep
data class Contacts(
    val phone: String,
    val email: String,
    val text: String,
    val address: String
)
