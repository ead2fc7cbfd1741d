/*
 * An HttpFetcher for HttpUrl itself: its string form is toString, and conversion returns the same
 * object unchanged.
 */
package unnamed

import okhttp3.Call
import okhttp3.HttpUrl

class HttpUrlFetcher(callFactory: Call.Factory) : HttpFetcher<HttpUrl>(callFactory) {
    override fun stringify(data: HttpUrl) = data.toString()
    /**
     * Identity conversion returning the same HttpUrl instance.
     */
    override fun convert(data: HttpUrl) = data.toHttpUrl()

    fun HttpUrl.toHttpUrl(): HttpUrl = this
}
