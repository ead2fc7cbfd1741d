package unnamed

import com.veltaza.kosherapp.data.api.content.response.Apps
import com.veltaza.kosherapp.data.api.content.response.Categories

interface AppsView : BaseView {
    fun onAppsLoaded(apps: Apps, offset: Int, clear: Boolean)

    fun onCategoriesLoaded(categories: Categories)

    /**
     * Shows the error; true when it was handled.
     */
    fun onError(error: String): Boolean {
        showErrorMessage(error)
        return true
    }
}
