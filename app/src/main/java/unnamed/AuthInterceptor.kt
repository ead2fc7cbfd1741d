/*
 * Adds a Bearer Authorization header with DeviceInfo's override value to each OkHttp request when
 * that value is non-empty, and logs that it did so.
 */
package unnamed

import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {

        var request = chain.request()

        val deviceInfo = DeviceInfo.instance

        val token = deviceInfo.getOverrideValue()

        if (token != "") {

            AppLog.log("HTTP", "Used token")

            // Requests are immutable, so a modified copy is built.
            request = request.newBuilder()
                .header("Authorization", "Bearer $token")
                .build()


        }


        return chain.proceed(request)

    }


}
