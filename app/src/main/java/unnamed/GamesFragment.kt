/*
 * Shows one category's apps in a three-column grid backed by a list the fragment owns;
 * AppsPresenter loads pages into it and reports back through onAppsLoaded. The pagination field
 * doubles as a gate: it is cleared when a page is requested and set from each reply, so only one
 * end-of-list request runs at a time.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.veltaza.kosherapp.R
import com.veltaza.kosherapp.data.api.content.response.Apps
import com.veltaza.kosherapp.data.api.content.response.AppsList
import com.veltaza.kosherapp.data.api.content.response.Categories

/**
 * The apps of one category, 20 per page: the next page loads at the list's end, pull-to-refresh
 * reloads the first.
 */
class GamesFragment : BaseFragment(), AppsView, AppViewListener {

    private lateinit var presenter: AppsPresenter<AppsView>
    private var swipeRefresh: SwipeRefreshLayout? = null
    private val apps = ArrayList<AppsList>()
    private var pagination: Apps.Pagination? = null

    /**
     * Reads the id given to newInstance; with no arguments or no key it is 0.
     */
    private val categoryId get() = arguments?.getInt(AppFlags.Keys.categoryIdKey, 0) ?: 0

    companion object {
        fun newInstance(categoryId: Int): GamesFragment {
            val fragment = GamesFragment()
            fragment.arguments = Bundle().apply { putInt(AppFlags.Keys.categoryIdKey, categoryId) }
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        presenter = AppsPresenter(this, this)
        return inflater.inflate(R.layout.layout_recycler_view_swipe, container, false)
    }

    override fun initViews(view: View?) {
        val recyclerView = view!!.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = GridLayoutManager(activity, 3)
        recyclerView.adapter = AppsAdapter(apps, this, true)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // A null pagination means a page is in flight, so the end never asks twice.
                val page = pagination ?: return
                // Example: offset 20, limit 20 and total 45 give 40 < 45, so another page is
                // requested; at offset 40 the sum is 60, not below 45, and loading stops.
                if (!recyclerView.canScrollVertically(1) && page.offset + page.limit < page.total) {
                    pagination = null
                    swipeRefresh?.isRefreshing = true
                    // The offset is the number of apps already held, and clear is false, so the
                    // new page is appended.
                    presenter.loadApps(categoryId, 20, apps.size, false)
                }
            }
        })
        swipeRefresh = view.findViewById(R.id.swipe_refresh)
        // A refresh asks for the first page with clear set, so the reply replaces the list instead
        // of adding to it.
        swipeRefresh!!.setOnRefreshListener { presenter.loadApps(categoryId, 20, 0, true) }
        swipeRefresh!!.isRefreshing = true
        presenter.loadApps(categoryId, 20, 0, true)
    }

    /**
     * The offset argument is not used here; the new pagination reopens end-of-list loading, and
     * the whole adapter is redrawn.
     */
    override fun onAppsLoaded(apps: Apps, offset: Int, clear: Boolean) {
        swipeRefresh?.isRefreshing = false
        pagination = apps.data.pagination
        if (clear) this.apps.clear()
        this.apps.addAll(apps.data.apps)
        view?.findViewById<RecyclerView>(R.id.recycler_view)?.adapter?.notifyDataSetChanged()
    }

    override fun onCategoriesLoaded(categories: Categories) {
    }

    /**
     * Stops the spinner before the base handling; pagination stays null after a failed page, so
     * scrolling asks for nothing more until a load succeeds.
     */
    override fun onError(error: String): Boolean {
        swipeRefresh?.isRefreshing = false
        return super.onError(error)
    }

    /**
     * The image opens the detail; the other views act on the app once a profile is stored.
     */
    override fun bindApp(appCardView: View, appsList: AppsList) {
        if (appCardView is ImageView) {
            openDetail(appCardView, appsList.title, appsList.id, appsList.background)
        } else if (AppPreferences(requireContext()).getUserProfile() != null) {
            handleAppItem(appsList)
        }
    }
}
