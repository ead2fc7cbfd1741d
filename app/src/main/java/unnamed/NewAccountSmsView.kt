package unnamed

import com.veltaza.kosherapp.data.api.user.response.LoginData

interface NewAccountSmsView : BaseView {
    /**
     * The server refused the SMS code.
     */
    fun showInvalidCodeMessage()

    /**
     * Receives the login response body after the token is stored.
     */
    fun onLoginSuccess(response: LoginData)

    fun finishWithSuccess()
}
