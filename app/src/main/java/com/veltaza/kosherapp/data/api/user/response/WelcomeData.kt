/*
 * Success response whose data field wraps the SplashScreen payload.
 */
package com.veltaza.kosherapp.data.api.user.response

import androidx.annotation.Keep

@Keep
data class WelcomeData(val data: SplashScreen) : Success()
