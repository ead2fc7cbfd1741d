package unnamed

import okhttp3.Call
import okhttp3.HttpUrl

/**
 * Fetches data of type T over the given call factory once it is converted to an HttpUrl.
 */
abstract class HttpFetcher<T : Any>(protected val callFactory: Call.Factory) {
    abstract fun stringify(data: T): String
    abstract fun convert(data: T): HttpUrl
}
