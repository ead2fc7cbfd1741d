/*
 * Callbacks for a categories screen: categories loaded, apps loaded for a list position, and
 * refreshing ended.
 */
package unnamed

import com.veltaza.kosherapp.data.api.content.response.Apps
import com.veltaza.kosherapp.data.api.content.response.Categories

interface CategoriesView : BaseView {
    fun onCategoriesLoaded(categories: Categories)
    fun onAppsLoaded(apps: Apps, position: Int, removedFromList: Boolean)
    fun hideRefreshing()
}
