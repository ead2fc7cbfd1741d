/*
 * Callback contract for a click on an apps item and for choosing a string value at a position.
 */
package unnamed

import android.view.View
import com.veltaza.kosherapp.data.api.content.response.AppsList

interface AppsClickListener {
    fun onAppsItemClick(view: View, apps: AppsList)
    fun onAppSelected(pos: Int, value: String)
}
