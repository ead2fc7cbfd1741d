/*
 * Contract for filling an app card view from an AppsList item.
 */
package unnamed

import android.view.View
import com.veltaza.kosherapp.data.api.content.response.AppsList

interface AppViewListener {

    fun bindApp(appCardView: View, appsList: AppsList)

}
