/*
 * Gson response model for an ad listing: a success flag and a nullable list of entries, where each
 * entry carries its ad and advertiser fields plus a nested location object. When the "data" key is
 * missing, data is null rather than an empty list.
 */
package com.veltaza.kosherapp.data.api.content.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class AdsList(
        @SerializedName("success")
        val success: Boolean,
        @SerializedName("data")
        val data: List<Data>?
) {
    /**
     * All fields are non-null, so an entry missing one can fail at use.
     */
    @Keep
    data class Data(
            @SerializedName("id")
            val id: Int,
            @SerializedName("name")
            val name: String,
            @SerializedName("location_id")
            val locationId: String,
            @SerializedName("file_name")
            val fileName: String,
            @SerializedName("advertiser_name")
            val advertiserName: String,
            @SerializedName("phone_number")
            val phoneNumber: String,
            @SerializedName("address")
            val address: String,
            @SerializedName("email")
            val email: String,
            @SerializedName("company_number")
            val companyNumber: String,
            @SerializedName("timer")
            val timer: Int,
            @SerializedName("is_displayed")
            val isDisplayed: Int,
            @SerializedName("created_at")
            val createdAt: String,
            @SerializedName("updated_at")
            val updatedAt: String,
            @SerializedName("location")
            val location: Location
    ) {
        /**
         * Maps each entry's nested "location" object, which is separate from the entry's own
         * locationId string. Like Data, it declares every field non-null.
         */
        @Keep
        data class Location(
                @SerializedName("id")
                val id: Int,
                @SerializedName("name")
                val name: String,
                @SerializedName("created_at")
                val createdAt: String,
                @SerializedName("updated_at")
                val updatedAt: String
        )
    }
}
