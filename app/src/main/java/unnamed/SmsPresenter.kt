package unnamed

import androidx.lifecycle.LifecycleOwner
import com.veltaza.kosherapp.data.api.user.UserApi
import com.veltaza.kosherapp.data.api.user.response.SmsCode
import com.veltaza.kosherapp.data.api.user.response.UserDeviceToken

class SmsPresenter<I : NewAccountSmsView>(val view: I, val owner: LifecycleOwner) {

    private val TAG by lazy { javaClass.simpleName }

    /**
     * Each presenter builds its own UserApi service.
     */
    val api: UserApi = RetrofitServiceFactory(UserApi::class.java).create()

    /**
     * Logs in with the SMS code. On success the profile and the access token are stored before the
     * view gets the answer; a refused code leaves both as they were.
     */
    fun submitSmsCode(data: SmsCode, user: AppPreferences) {

        view.showLoading()

        CallObserver.observe(CallLiveData(api.loginUser(data), view), owner) { response ->
            view.hideLoading()
            if (response != null && response.isSuccessful && response.body() != null) {
                val login = response.body()!!
                user.setUserProfile(login)
                user.setAccessToken(login.data.token)
                view.onLoginSuccess(login)
            } else {
                view.showInvalidCodeMessage()
            }
        }
    }

    /**
     * Sends the device details for the logged-in user. Any answer from the server ends the sign-up;
     * a call that fails without one goes to view.showErrorMessage.
     */
    fun registerDevice(id: String, token: UserDeviceToken) {
        AppLog.log(TAG, "Register device of user $id")
        CallObserver.observe(CallLiveData(api.updateUser(token), view), owner) {
            view.finishWithSuccess()
        }
    }
}
