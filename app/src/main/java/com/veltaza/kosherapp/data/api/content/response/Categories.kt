/*
 * Gson model for a categories reply. It holds a success flag and a Data object, and Data holds the
 * category list plus one PromotedApps block. Each Category carries its own list of AppsList
 * entries under the key top.
 */
package com.veltaza.kosherapp.data.api.content.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
class Categories : Serializable {
    @SerializedName(value = "success")
    var success: Boolean = false
    @SerializedName(value = "data")
    var data = Data()

    @Keep
    inner class Data : Serializable {
        @SerializedName(value = "categories")
        var category: ArrayList<Category> = arrayListOf()

        // Filled from the promoted_apps key.
        @SerializedName("promoted_apps")
        var promotedApps: PromotedApps = PromotedApps()
    }

    @Keep
    inner class Category : Serializable {
        @SerializedName(value = "id")
        var id: Int = 0
        @SerializedName(value = "title")
        var title: String = ""
        @SerializedName(value = "image")
        var imageUrl: String = ""
        @SerializedName(value = "top")
        var top: ArrayList<AppsList> = arrayListOf()
    }
}
