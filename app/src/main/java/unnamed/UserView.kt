package unnamed

import com.veltaza.kosherapp.data.api.user.response.Cities

/**
 * The user-details screen as UserPresenter sees it. finish is the activity's own.
 */
interface UserView : BaseView {
    fun onCitiesLoaded(result: Cities)
    fun onError(message: String): Boolean
    fun onFailure2(throwable: Throwable): Boolean
    fun hideProgress()
    fun finish()

    /**
     * A call that failed without a response ends the same way as an error answer.
     */
    override fun showErrorMessage(message: String) { onError(message) }
}
