/*
 * Requests the categories through a ContentApi built by RetrofitServiceFactory and observes the
 * call against the lifecycle owner; a successful body goes to the view.
 */
package unnamed

import androidx.lifecycle.LifecycleOwner
import com.veltaza.kosherapp.data.api.content.ContentApi

/**
 * Loads the home's categories with their top apps and the promoted apps.
 */
class CategoriesPresenter<I : CategoriesView>(private val view: I, private val owner: LifecycleOwner) {

    private val contentApi: ContentApi = RetrofitServiceFactory(ContentApi::class.java).create()

    fun loadCategories() {
        CallObserver.observe(CallLiveData(contentApi.getCategories(), view), owner) { response ->
            val categories = response?.body()
            if (response != null && response.isSuccessful && categories != null) {
                view.onCategoriesLoaded(categories)
            } else {
                view.hideRefreshing()
                // On failure the refresh spinner stops even when there is no error body, and a
                // message is shown only when one can be read.
                response?.errorBody()?.string()?.let { view.showErrorMessage(it) }
            }
        }
    }
}
