/*
 * Search screen fragment. It inflates the search layout, wires the keyboard search action, the
 * close and back buttons, and a result list backed by SearchAdapter, and receives outcomes from
 * SearchPresenter through the SearchResultsView callbacks. The results ArrayList is the same
 * instance the adapter holds, so clearing or appending to it changes what the list shows once the
 * adapter is notified. The host context must implement OnSearchInteractionListener. The lateinit
 * views are assigned in onViewCreated, which must run before any click, editor action or presenter
 * callback uses them.
 */
package unnamed

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.kosherapp.data.api.content.response.SearchResult
import com.veltaza.kosherapp.view.activity.SearchResultActivity
import com.google.android.material.snackbar.Snackbar
import com.veltaza.kosherapp.R

/**
 *
 * Activities that contain this fragment must implement the
 * [OnSearchInteractionListener] interface
 * to handle interaction events.
 *
 */
class SearchFragment : BaseFragment(), View.OnClickListener, SearchResultsView {

    private lateinit var searchInput: EditText
    private lateinit var resultsList: RecyclerView
    /**
     * Set in onAttach and cleared in onDetach. onClick dereferences it with !!, so clicks need the
     * fragment to be attached.
     */
    private var listener: OnSearchInteractionListener? = null
    private lateinit var progressBar: ProgressBar
    /**
     * Same list instance that is handed to SearchAdapter in onViewCreated. showResults appends to
     * this list rather than replacing it.
     */
    private lateinit var results: ArrayList<SearchResult.Data>
    /**
     * Built during field initialization, with this fragment passed as both arguments. Its apps
     * property gates clicks on result rows in onClick.
     */
    private val presenter: SearchPresenter<SearchFragment> = SearchPresenter(this, this)
    private var cache: HashMap<Any, Any>? = null

    /**
     * The host gets closePressed from the close button, and onSearchSubmit with the current input
     * text from the back button.
     */
    interface OnSearchInteractionListener {
        fun closePressed(v: View)
        fun onSearchSubmit(v: View, term: String)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_search, container, false)
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to a context that lacks the interface throws a RuntimeException straight away.
        if (context is OnSearchInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        if (listener != null) {
            listener = null
        }
    }

    override fun onViewCreated(v: View?) {

        // v!! throws if the base class passes a null view.
        progressBar = v!!.findViewById(R.id.pb)
        progressBar.indeterminateDrawable.setColorFilter(resources.getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP)
        searchInput = v.findViewById(R.id.searchInput)

        // The lambda reads resultsList, which is assigned further down. This works because the
        // action can only fire after onViewCreated returns.
        searchInput.setOnEditorActionListener(TextView.OnEditorActionListener(fun(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            return if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                progressBar.visibility = View.VISIBLE
                // The cast relies on the SearchAdapter set at the end of onViewCreated.
                val adapter: SearchAdapter = resultsList.adapter as SearchAdapter
                adapter.clearItems()

                // The same text goes to the presenter twice: to search here, and to
                // retrieveSearchResults through performSearch.
                presenter.search(searchInput.text.toString())

                performSearch()

                // Returning true consumes the search action. Other actions return false, so their
                // default handling still applies.
                true
            } else {
                false
            }
        }))

        // Request focus and show soft keyboard automatically
        searchInput.requestFocus()
        // The cast throws when the fragment has no activity, because a null result cannot be cast
        // to the non-null InputMethodManager.
        val inputManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.toggleSoftInputFromWindow(searchInput.applicationWindowToken, InputMethodManager.SHOW_FORCED, 0)

        v.findViewById<ImageView>(R.id.closeButton).setOnClickListener(this)


        val backButton = v.findViewById<ImageView>(R.id.backButton)
        backButton.setOnClickListener(this)

        resultsList = v.findViewById(R.id.resultsList)
        // Stays hidden until showResults has rows to display.
        resultsList.visibility = View.GONE

        val layoutManager = LinearLayoutManager(activity)
        val dividerItemDecoration = DividerItemDecoration(resultsList.context, layoutManager.orientation)
        resultsList.addItemDecoration(dividerItemDecoration)
        resultsList.layoutManager = layoutManager
        results = ArrayList()
        // The adapter receives results by reference, so later changes to the list reach it after
        // notifyDataSetChanged.
        val adapter = SearchAdapter(results, this)
        resultsList.adapter = adapter
    }

    override fun onClick(v: View) {
        // Close and back both clear results and the input text and hide the list. Back first
        // reports the typed term to the host, because the term is gone once the input is cleared.
        if (v.id == R.id.closeButton) {
            listener!!.closePressed(v)

            results.clear()
            resultsList.visibility = View.GONE

            searchInput.text.clear()
        } else if (v.id == R.id.backButton) {

            listener!!.onSearchSubmit(v, searchInput.text.toString())

            results.clear()
            searchInput.text.clear()

            resultsList.visibility = View.GONE

        } else {
            // Any other clicked view is treated as a result row. Nothing happens while
            // presenter.apps is still null.
            if (presenter.apps == null) {
                return
            }
            // getChildAdapterPosition returns -1 for a view it cannot place, and results[-1] would
            // then throw IndexOutOfBoundsException.
            val itemPosition = resultsList.getChildAdapterPosition(v)

            val app = results[itemPosition]

            // Category rows open a new screen; any other type opens the app's detail.
            if (app.type == "category") {
                // activity!! requires the fragment to be attached when the row is clicked.
                startActivity(SearchResultActivity.newIntent(activity!!, app.title, app.id))
            } else {
                openDetail(v, app.title, app.id, app.background)
            }
        }
    }

    override fun showError(error: String?) {
        // Progress is hidden even when error is null. Only a non-null message shows a short
        // Snackbar tinted with colorPrimary.
        progressBar.visibility = View.INVISIBLE

        if (error != null) {
            val snackbar = Snackbar.make(resultsList, error, Snackbar.LENGTH_SHORT)
            val snackbarView = snackbar.view
            snackbarView.setBackgroundColor(resources.getColor(R.color.colorPrimary))
            snackbar.show()
        }
    }

    override fun showResults(lists: SearchResult) {
        progressBar.visibility = View.INVISIBLE

        // Results pile up across calls until something clears the list. The empty check below sees
        // the combined size.
        results.addAll(lists.data)

        if (results.size == 0) {
            resultsList.visibility = View.GONE

            // Fixed Hebrew no-results message, shown when the combined list is empty.
            val snackbar = Snackbar.make(resultsList, "לא נמצאו תוצאות חיפוש", Snackbar.LENGTH_SHORT)
            val snackbarView = snackbar.view
            snackbarView.setBackgroundColor(resources.getColor(R.color.colorPrimary))
            snackbar.show()
        } else {
            resultsList.visibility = View.VISIBLE
        }
        if (resultsList.adapter != null) {
            // The adapter wraps the same list, so this notification is what makes the appended
            // rows appear.
            resultsList.adapter!!.notifyDataSetChanged()
        }
    }

    override fun onNoResults() {

    }

    override fun clearResults() {
        // Clears only the cache map. results and the list view are left as they are.
        cache?.clear()
    }

    override fun onRefresh() {}

    override fun onDestroyView() {
        super.onDestroyView()
        clearResults()
    }

    private fun performSearch() {
        // Passes the current input to the presenter's retrieveSearchResults. Called from the
        // editor action, right after presenter.search.
        presenter.retrieveSearchResults(searchInput.text.toString())
    }
}
