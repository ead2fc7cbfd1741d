package unnamed

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.google.gson.Gson
import com.veltaza.kosherapp.data.api.content.ContentApi
import com.veltaza.kosherapp.data.api.content.response.SearchResult
import retrofit2.Response

class SearchPresenter<in I : SearchResultsView>(private val view: I, private val lifecycleOwner: LifecycleOwner) {

    private val contentApi : ContentApi = RetrofitServiceFactory<ContentApi>(ContentApi::class.java).create()

    /**
     * The results of the last search, null while a search is on its way.
     */
    var apps: SearchResult? = null
        private set

    /**
     * Follows search(title): the results held for an earlier title are dropped until this one's
     * arrive.
     */
    fun retrieveSearchResults(title: String) {
        apps = null
    }

    fun search(title : String){
        // Each call makes a new LiveData and observer bound to lifecycleOwner.
        val callLiveData = CallLiveData(contentApi.search(title), view)

        callLiveData.observe(lifecycleOwner, object : Observer<Response<SearchResult>?>{

            override fun onChanged(response: Response<SearchResult>?) {
                // A successful response without a body shows nothing.
                if (response != null && response.isSuccessful)
                    response.body()?.let { apps = it; view.showResults(it) }
                else
                    try {
                        // A null response throws here and lands in the catch. The error body is
                        // parsed as SearchResult; any parse failure reports a null error.
                        val result = Gson().fromJson(response!!.errorBody()!!.string(), SearchResult::class.java)
                        view.showError(result.error)

                    } catch (e: Exception) {
                        view.showError(null)
                    }
            }
        })
    }
}
