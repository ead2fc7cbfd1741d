package unnamed

import com.veltaza.kosherapp.data.api.content.response.SearchResult

/**
 * What SearchPresenter calls on the search screen.
 */
interface SearchResultsView : BaseView {
    fun showResults(lists: SearchResult)

    fun showError(error: String?)

    fun onNoResults()

    fun clearResults()

    fun onRefresh()
}
