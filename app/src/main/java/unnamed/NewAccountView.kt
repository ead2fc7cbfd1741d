/*
 * Screen callbacks for account creation results: verification code, login data, promo success and
 * three failure cases.
 */
package unnamed

import com.veltaza.kosherapp.data.api.user.response.LoginData

interface NewAccountView : BaseView {
    fun showVerificationCode(code: String)
    fun showInvalidAgent()
    fun showError()
    fun showCantLogin()

    fun showLogin(body: LoginData)
    fun showPromoSuccess()
}
