/*
 * The detail screen's callback for a loaded app.
 */
package unnamed

import com.veltaza.kosherapp.data.api.content.response.App

interface DetailView : BaseView {
    fun showApp(app: App)
}
