/*
 * Requests one app by id and observes the call against the lifecycle owner; a successful body goes
 * to showApp, otherwise a readable error body goes to showErrorMessage, and nothing is shown when
 * none can be read.
 */
package unnamed

import androidx.lifecycle.LifecycleOwner
import com.veltaza.kosherapp.data.api.content.ContentApi

/**
 * Loads one app, with its suggestions, for the detail screen.
 */
class DetailPresenter(private val view: DetailView, private val owner: LifecycleOwner) {

    private val contentApi: ContentApi = RetrofitServiceFactory(ContentApi::class.java).create()

    fun loadApp(id: Int) {
        CallObserver.observe(CallLiveData(contentApi.getApp(id), view), owner) { response ->
            val app = response?.body()
            if (response != null && response.isSuccessful && app != null) {
                view.showApp(app)
            } else {
                response?.errorBody()?.string()?.let { view.showErrorMessage(it) }
            }
        }
    }
}
