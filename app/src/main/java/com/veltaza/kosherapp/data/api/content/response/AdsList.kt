package com.veltaza.kosherapp.data.api.content.response

import androidx.annotation.Keep
import unnamed.so

@Keep
data class AdsList(
        @so("success")
        val success: Boolean,
        @so("data")
        val data: List<Data>?
) {
    /**
     * All fields are non-null, so an entry missing one can fail at use.
     */
    @Keep
    data class Data(
            @so("id")
            val id: Int,
            @so("name")
            val name: String,
            @so("location_id")
            val locationId: String,
            @so("file_name")
            val fileName: String,
            @so("advertiser_name")
            val advertiserName: String,
            @so("phone_number")
            val phoneNumber: String,
            @so("address")
            val address: String,
            @so("email")
            val email: String,
            @so("company_number")
            val companyNumber: String,
            @so("timer")
            val timer: Int,
            @so("is_displayed")
            val isDisplayed: Int,
            @so("created_at")
            val createdAt: String,
            @so("updated_at")
            val updatedAt: String,
            @so("location")
            val location: Location
    ) {
        @Keep
        data class Location(
                @so("id")
                val id: Int,
                @so("name")
                val name: String,
                @so("created_at")
                val createdAt: String,
                @so("updated_at")
                val updatedAt: String
        )
    }
}
