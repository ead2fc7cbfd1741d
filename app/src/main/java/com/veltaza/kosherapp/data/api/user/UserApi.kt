/*
 * Declares the user-side HTTP endpoints as a Retrofit interface, for which Retrofit generates the
 * implementation. Each method returns a Call that sends nothing until execute() or enqueue() is
 * invoked, and a Call runs only once. Request bodies are the parameter classes, serialized by the
 * Retrofit instance's converter, and responses are decoded into the response classes. Paths
 * without a leading slash resolve relative to the base URL's path; those with one resolve from the
 * host root.
 */
package com.veltaza.kosherapp.data.api.user

import com.veltaza.kosherapp.data.api.content.response.Categories
import com.veltaza.kosherapp.data.api.content.response.PaymentResponse
import com.veltaza.kosherapp.data.api.content.response.ResponseSimple
import com.veltaza.kosherapp.data.api.content.response.UserLevels
import com.veltaza.kosherapp.data.api.user.parameters.PromoCode
import com.veltaza.kosherapp.data.api.user.parameters.PromoCodeLogin
import com.veltaza.kosherapp.data.api.user.parameters.UserUpdate
import com.veltaza.kosherapp.data.api.user.response.AskData
import com.veltaza.kosherapp.data.api.user.response.Cities
import com.veltaza.kosherapp.data.api.user.response.DeviceToken
import com.veltaza.kosherapp.data.api.user.response.LoginData
import com.veltaza.kosherapp.data.api.user.response.Payment
import com.veltaza.kosherapp.data.api.user.response.Phone
import com.veltaza.kosherapp.data.api.user.response.PromoValidationPhone
import com.veltaza.kosherapp.data.api.user.response.SmsCode
import com.veltaza.kosherapp.data.api.user.response.SmsPromoValidation
import com.veltaza.kosherapp.data.api.user.response.SmsVerification
import com.veltaza.kosherapp.data.api.user.response.Success
import com.veltaza.kosherapp.data.api.user.response.UserDeviceToken
import com.veltaza.kosherapp.data.api.user.response.UserProfile
import com.veltaza.kosherapp.data.api.user.response.ValidToken
import com.veltaza.kosherapp.data.api.user.response.WebUrl
import com.veltaza.kosherapp.data.api.user.response.WelcomeData
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import unnamed.GenericApiResponse
import unnamed.PaymentRequest

interface UserApi {

    /**
     * The app id is inserted into the URL path. The response type is declared nullable here, as it
     * is on updateUser, sendUnlockUser and userLogout.
     */
    @GET("api/user/apps/download/{id}")
    fun downloadApp(@Path("id") appId: Int): Call<GenericApiResponse?>

    /**
     * Because of the leading slash, this path resolves from the host root, as do
     * paymentCheckSchedule and notSmsVerification.
     */
    @GET("/api/user/payment/iframe")
    fun loadWebView(): Call<WebUrl>

    @GET("/api/user/payment/status")
    fun paymentCheckSchedule(): Call<Payment>

    /**
     * ask, paymentData and register all POST to this same path and differ only in the body they
     * send.
     */
    @POST("api/user/apps/request")
    fun ask(@Body askData: AskData): Call<Success>

    @POST("api/user/apps/request")
    fun paymentData(@Body paymentRequest: PaymentRequest): Call<Success>

    @POST("api/user/login")
    fun loginUser(@Body smsCode: SmsCode): Call<LoginData>

    @POST("api/user/update")
    fun updateUser(@Body deviceToken: UserDeviceToken): Call<GenericApiResponse?>

    @POST("api/user/details")
    fun userUpdate(@Body data: UserUpdate): Call<ResponseSimple>

    /**
     * Takes the same Phone body and returns the same SmsVerification type as smsVerification, but
     * posts to a debug path that begins with a slash.
     */
    @POST("/api/user/debug/phone/send-verification")
    fun notSmsVerification(@Body phone: Phone): Call<SmsVerification>

    @POST("api/user/phone/send-verification")
    fun smsVerification(@Body phone: Phone): Call<SmsVerification>

    @GET("api/user")
    fun getUser(): Call<UserProfile>

    /**
     * Unlike sendUnlockUser, which takes the same DeviceToken body, this declares a non-null
     * response type.
     */
    @POST("api/user/locked-request")
    fun sendLockUser(@Body code: DeviceToken): Call<GenericApiResponse>


    @POST("api/user/unblock-request")
    fun sendUnlockUser(@Body unlockRequest: DeviceToken): Call<GenericApiResponse?>

    /**
     * The device string becomes a path segment, which Retrofit URL-encodes by default.
     */
    @GET("api/user/check_device/{device}")
    fun checkDevice(@Path("device") device: String): Call<Success>

    /**
     * name is sent as the search query parameter and URL-encoded by Retrofit.
     */
    @GET("api/user/cities")
    fun getCity(@Query("search") name: String): Call<Cities>

    @GET("api/user/welcome-information")
    fun getSplashScreen(): Call<WelcomeData>

    @GET("api/user/check-payment")
    fun checkPaymentBlock(): Call<PaymentResponse>

    @GET("api/user/logout")
    fun userLogout(): Call<GenericApiResponse?>

    @POST("api/user/promo_code")
    fun promoCode(@Body code: PromoCode): Call<Success>

    /**
     * Takes the same PromoValidationPhone body and returns the same type as
     * validatePhoneWithPromoNoSms, which posts to the /debug variant of this path.
     */
    @POST("api/user/login/promo-code/send-verification")
    fun validatePhoneWithPromo(@Body phone: PromoValidationPhone): Call<SmsVerification>

    @POST("api/user/login/promo-code/send-verification/debug")
    fun validatePhoneWithPromoNoSms(@Body phone: PromoValidationPhone): Call<SmsVerification>

    @POST("api/user/login/promo-code/check-verification")
    fun validateCodeWithPromo(@Body validationData: SmsPromoValidation): Call<Success>

    @POST("api/user/login/promo-code")
    fun loginWithPromocode(@Body param: PromoCodeLogin): Call<LoginData>

    /**
     * A POST with no parameters, so this method sets no request body.
     */
    @POST("api/user/check-token")
    fun checkToken(): Call<ValidToken>

    /**
     * The body is a bare String, so the converter serializes the string itself rather than an
     * object holding an email field.
     */
    @POST("api/user/apps/request")
    fun register(@Body email: String): Call<Success>

    /**
     * Decodes into UserLevels, whose data list holds the UserLevel entries.
     */
    @GET("api/user/levels")
    fun getLevels(): Call<UserLevels>

    /**
     * This is the only path here under api/v2; every other path uses api/user.
     */
    @GET("api/v2/user/categories")
    fun getCategories(): Call<Categories>

    /**
     * A POST whose only input is the unlock_code query parameter, so the code travels in the URL
     * and no body is sent.
     */
    @POST("api/user/unblock")
    fun unlock(@Query("unlock_code") unlock_code: String): Call<ResponseSimple>
}
