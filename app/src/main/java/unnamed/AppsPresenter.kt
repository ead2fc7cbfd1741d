package unnamed

import androidx.lifecycle.LifecycleOwner
import com.veltaza.kosherapp.data.api.content.ContentApi

/**
 * Loads one page of a category's apps.
 */
class AppsPresenter<I : AppsView>(private val view: I, private val owner: LifecycleOwner) {

    private val contentApi: ContentApi = RetrofitServiceFactory(ContentApi::class.java).create()

    fun loadApps(categoryId: Int, limit: Int, offset: Int, clear: Boolean) {
        CallObserver.observe(CallLiveData(contentApi.getCategory(categoryId, limit, offset), view), owner) { response ->
            val apps = response?.body()
            if (response != null && response.isSuccessful && apps != null) {
                view.onAppsLoaded(apps, offset, clear)
            } else {
                view.onError(response?.errorBody()?.string() ?: "")
            }
        }
    }
}
