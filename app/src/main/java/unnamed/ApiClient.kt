/*
 * Builds a Retrofit implementation of the given interface once, while an ApiClient is being
 * constructed. createApi sets up an OkHttp client with 15-second connect, read and write timeouts
 * and retry on connection failure. When debug mode is on, it adds a body-level logging
 * interceptor, followed by an AuthInterceptor and a HeaderInterceptor. It then binds the client to
 * the base URL with a default Gson converter. getApi and create both return that same instance, so
 * each new ApiClient also builds a new HTTP client.
 */
package unnamed

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import com.google.gson.GsonBuilder
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

open class ApiClient<T>(private val apiClass: Class<T>) {

    private val TAG = javaClass.simpleName
    /**
     * This runs during construction, so createApi reads the properties below before the
     * constructor returns. That works because each of them is a computed getter with no backing
     * field.
     */
    private val api: T = createApi()

    private fun createApi(): T {

        val builder = OkHttpClient.Builder()
        builder.connectTimeout(connectTimeout.toLong(), TimeUnit.MILLISECONDS)
        builder.readTimeout(readTimeout.toLong(), TimeUnit.MILLISECONDS)
        builder.writeTimeout(writeTimeout.toLong(), TimeUnit.MILLISECONDS)
        builder.retryOnConnectionFailure(true)

        // add logger if enabled
        if (isLoggingEnabled) {
            val httpLoggingInterceptor = HttpLoggingInterceptor(AppLog.logger.get())
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY)
            builder.addInterceptor(httpLoggingInterceptor)
        }

        // These are added after the logger, so the logger sees each request before these
        // interceptors act on it.
        val interceptors = createInterceptors()
        if (interceptors.size > 0) {
            for (i in interceptors.indices) {
                builder.addInterceptor(interceptors[i])
            }
        }

        // create the Gson instance
        val mapper = GsonBuilder().create()

        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create(mapper))
            .client(builder.build())
            .build()

        return retrofit.create(apiClass)
    }

    fun getApi(): T {
        return this.api
    }

    fun create(): T = getApi()

    val baseUrl: String
        get() = AppFlags.Keys.baseUrl

    val isLoggingEnabled: Boolean
        get() = AppFlags.debugMode

    val connectTimeout: Int
        get() = 15000    // milliseconds

    val readTimeout: Int
        get() = 15000    // milliseconds

    val writeTimeout: Int
        get() = 15000    // milliseconds

    /**
     * creates list of [Interceptor]s to be added to Http Client
     */
    fun createInterceptors(): List<Interceptor> {
        val list = ArrayList<Interceptor>()
        list.add(AuthInterceptor())
        list.add(HeaderInterceptor())
        return list
    }
}

typealias RetrofitServiceFactory<T> = ApiClient<T>
