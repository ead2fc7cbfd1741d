package unnamed

import retrofit2.Response

/**
 * What every presenter may call on its view.
 */
interface BaseView {
    fun showLoading() {}
    fun hideLoading() {}
    fun showErrorMessage(message: String) {}
    fun showResponseError(response: Response<*>) {}

    /**
     * A call that failed without a response; true when the view has handled it, otherwise the
     * message is shown as well.
     */
    fun onFailure(throwable: Throwable): Boolean = false
}
