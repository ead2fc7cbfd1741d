package unnamed

import com.veltaza.kosherapp.data.api.user.response.Cities

/**
 * The user-details screen as UserPresenter sees it. finish is the activity's own.
 */
interface UserView : BaseView {
    fun onCitiesLoaded(result: Cities)
    fun onError(message: String): Boolean
    fun hideProgress()
    fun finish()
}
