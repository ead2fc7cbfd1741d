package unnamed

/**
 * What every presenter may call on its view.
 */
interface BaseView {
    fun showLoading() {}
    fun hideLoading() {}
    fun showErrorMessage(message: String) {}
}
