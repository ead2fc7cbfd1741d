/*
 * Retrofit interface for the content endpoints. Relative paths resolve against the Retrofit base
 * URL. Each method returns a Call that only sends its request when executed or enqueued, and the
 * Call's type parameter is the type the response body is converted into.
 */
package com.veltaza.kosherapp.data.api.content

import com.veltaza.kosherapp.data.api.content.parameters.Message
import com.veltaza.kosherapp.data.api.content.response.AdsList
import com.veltaza.kosherapp.data.api.content.response.App
import com.veltaza.kosherapp.data.api.content.response.Apps
import com.veltaza.kosherapp.data.api.content.response.BlackIpList
import com.veltaza.kosherapp.data.api.content.response.Categories
import com.veltaza.kosherapp.data.api.content.response.ContactsData
import com.veltaza.kosherapp.data.api.content.response.Packages
import com.veltaza.kosherapp.data.api.content.response.SearchResult
import com.veltaza.kosherapp.data.api.user.response.Success
import com.veltaza.kosherapp.data.api.user.response.UserDeviceToken
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import unnamed.GenericApiResponse

interface ContentApi {

    @GET("api/user/packages")
    fun getPackages(): Call<Packages>

    @GET("api/user/contact-information")
    fun getContacts(): Call<ContactsData>

    @GET("api/v2/user/categories")
    fun getCategories(): Call<Categories>

    /**
     * Same path as getCategory. Here offset and limit are passed as strings and no category is
     * given.
     */
    @GET("api/v2/user/apps")
    fun getApps(@Query("offset") offset: String, @Query("limit") limit: String): Call<Apps>

    /**
     * Query values are appended in declared order, e.g. 3, 20, 0 gives
     * ?category=3&limit=20&offset=0.
     */
    @GET("api/v2/user/apps")
    fun getCategory(@Query("category") category: Int, @Query("limit") limit: Int, @Query("offset") offset: Int): Call<Apps>

    @GET("api/user/commerce")
    fun getAds(): Call<AdsList>

    @GET("api/v2/user/search")
    fun search(@Query("q") q: String): Call<SearchResult>

    @GET("api/user/data/blacklist")
    fun updateIpBlackList(): Call<BlackIpList>

    /**
     * The body object is serialized by the configured converter.
     */
    @POST("api/user/update")
    fun updateUser(@Body data: UserDeviceToken): Call<GenericApiResponse>

    /**
     * The id replaces {id}, e.g. 42 gives api/v2/user/download-package/42.
     */
    @POST("api/v2/user/download-package/{id}")
    fun iterateDownloadCount(@Path("id") id: Int): Call<GenericApiResponse>

    @GET("api/v2/user/apps/{id}")
    fun getApp(@Path("id") id: Int): Call<App>

    /**
     * The Message is sent as the request body; the reply is read as Success, not
     * GenericApiResponse.
     */
    @POST("api/user/feedback")
    fun sendFeedback(@Body message: Message): Call<Success>
}
