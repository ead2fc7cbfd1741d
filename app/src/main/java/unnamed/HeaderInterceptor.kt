package unnamed

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Marks every request as a JSON call from this platform.
 */
class HeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
            .header("Accept", "application/json")
            .header("platform", AppFlags.Keys.platform)
            .build()
        return chain.proceed(request)
    }
}
