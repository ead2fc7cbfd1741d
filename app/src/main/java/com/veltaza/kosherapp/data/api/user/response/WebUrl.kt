/*
 * Success response with url, header and price strings, each starting empty; price cannot be
 * reassigned.
 */
package com.veltaza.kosherapp.data.api.user.response

import androidx.annotation.Keep
import unnamed.so

@Keep
class WebUrl : Success() {
    @so("url")
    var url: String = ""

    @so("header")
    var header: String = ""

    @so("price")
    val price: String = ""
}
