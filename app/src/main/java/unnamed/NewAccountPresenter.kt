/*
 * Sends phone verification, promo code and promo-code login requests through UserApi and turns
 * each reply into calls on the view. Every method calls showLoading first, wraps the Retrofit call
 * in CallLiveData together with the view, and handles the response in a CallObserver callback tied
 * to the owner's lifecycle. All methods share one view, owner and api.
 */
package unnamed

import androidx.lifecycle.LifecycleOwner
import com.veltaza.kosherapp.data.api.user.UserApi
import com.veltaza.kosherapp.data.api.user.parameters.PromoCode
import com.veltaza.kosherapp.data.api.user.parameters.PromoCodeLogin
import com.veltaza.kosherapp.data.api.user.response.Phone

class NewAccountPresenter<I : NewAccountView>(val view: I, val owner: LifecycleOwner) {

    /**
     * Each presenter builds its own UserApi service.
     */
    val api: UserApi = RetrofitServiceFactory(UserApi::class.java).create()

    /**
     * The Phone sent carries the user's uuid in its imei field.
     */
    fun requestVerification(phoneNumber: String, user: AppPreferences, agentCode: String?) {

        val phone = Phone()
        phone.phone = phoneNumber
        phone.imei = user.uuid

        // A null agentCode leaves collabarationId as Phone sets it.
        if (agentCode != null) phone.collabarationId = agentCode

        view.showLoading()

        // AppFlags.enabled selects the SMS verification endpoint; otherwise the non-SMS endpoint
        // gets the same Phone.
        val liveData = (if (AppFlags.enabled)
            CallLiveData(api.smsVerification(phone), view)
        else
            CallLiveData(api.notSmsVerification(phone), view))


        CallObserver.observe(liveData, owner) { response ->
            if (response!!.isSuccessful) {
                view.showVerificationCode(response.body()!!.code.toString())
            } else {
                val errorMessage = response.errorBody()!!.string()
                // Two known messages get their own views, and the raw error text is still shown
                // afterwards.
                when {
                    // Only the first matching branch runs, so "can't login: Invalid Agent" calls
                    // showCantLogin and then showErrorMessage, never showInvalidAgent.
                    errorMessage.contains("can't login") -> view.showCantLogin()
                    errorMessage.contains("Invalid Agent") -> view.showInvalidAgent()
                }
                view.showErrorMessage(errorMessage)
            }
            // Loading is hidden after both success and failure.
            view.hideLoading()
        }

    }

    fun submitPromoCode(code: PromoCode) {

        view.showLoading()

        CallObserver.observe(CallLiveData(api.promoCode(code), view), owner) { response ->

            try {
                // Both the HTTP status and the body's success flag must pass, so a 200 reply with
                // success false still shows an error.
                if (response!!.isSuccessful && response.body()!!.success) {
                    view.showPromoSuccess()
                } else {
                    view.showError()
                }
                view.hideLoading()
            } catch (e: Exception) {
                e.printStackTrace()
                view.showError()
                view.hideLoading()
            }

        }

    }

    fun loginWithPromoCode(promocode: PromoCodeLogin) {

        view.showLoading()

        CallObserver.observe(CallLiveData(api.loginWithPromocode(promocode), view), owner) { response ->

            if (response != null) {
                if (response.isSuccessful) {
                    view.showLogin(response.body()!!)
                } else {
                    view.showError()
                    view.hideLoading()
                }
            }

        }

    }
}
