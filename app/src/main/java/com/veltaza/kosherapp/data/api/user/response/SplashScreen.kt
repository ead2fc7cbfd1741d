/*
 * Splash screen texts, holding the body, welcome price and bottom line as strings.
 */
package com.veltaza.kosherapp.data.api.user.response

import androidx.annotation.Keep

@Keep
data class SplashScreen(
    val body: String,
    val welcome_price: String,
    val bottom_text: String
)
