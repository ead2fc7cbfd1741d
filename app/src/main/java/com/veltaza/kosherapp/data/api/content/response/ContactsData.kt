/*
 * Adds the contacts object, read from the data key, on top of the Success base class. The setter
 * is private, so code outside the class cannot replace it.
 */
package com.veltaza.kosherapp.data.api.content.response

import androidx.annotation.Keep
import com.veltaza.kosherapp.data.api.user.response.Success
import com.google.gson.annotations.SerializedName

@Keep
class ContactsData : Success() {
    @SerializedName(value = "data") var contacts: Contacts? = null
        private set
}
