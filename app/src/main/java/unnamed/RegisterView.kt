package unnamed

/**
 * What RegisterPresenter reports after an e-mail registration.
 */
interface RegisterView : BaseView {
    fun onRegisterSuccess()
    fun onRegisterError(error: String?)
}
