/*
 * Shows a pull-to-refresh list of app categories below a promoted-apps header, with the loading
 * done by a presenter that calls back into this fragment. onCreateView creates the presenter and
 * starts the first load. initViews wires the swipe gesture to reload and gives PopularAdapter the
 * fragment's own categoryList and promotedApps. onCategoriesLoaded refills that shared list, hands
 * the new promoted apps to the adapter and notifies it. Because onCategoriesLoaded and
 * hideRefreshing dereference recyclerView and swipeRefresh with !!, they rely on initViews having
 * run first.
 */
package unnamed

import android.os.Build
import android.os.Bundle
import android.transition.TransitionInflater
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.veltaza.kosherapp.R
import com.veltaza.kosherapp.data.api.content.response.Apps
import com.veltaza.kosherapp.data.api.content.response.AppsList
import com.veltaza.kosherapp.data.api.content.response.Categories
import com.veltaza.kosherapp.data.api.content.response.PromotedApps
import com.veltaza.kosherapp.view.activity.CategoryActivity

class CategoriesFragment : BaseFragment(), AppsClickListener, CategoriesView {

    var recyclerView: RecyclerView? = null
    private lateinit var mPresenter: CategoriesPresenter<CategoriesView>
    lateinit var mPreferences: AppPreferences
    var swipeRefresh: SwipeRefreshLayout? = null
    /**
     * These two keys name the entries written in onSaveInstanceState.
     */
    val titlesKey = "titles"
    val appsKey = "apps"
    /**
     * Starts as an empty, non-null object so the adapter's header has something to hold before the
     * first load.
     */
    var promotedApps: PromotedApps = PromotedApps()
    private val appLists: ArrayList<ArrayList<AppsList>> = ArrayList()
    private val categoryList: ArrayList<Categories.Category> = ArrayList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mPresenter = CategoriesPresenter(this, this)
        mPresenter.loadCategories()

        // activity!! throws if the fragment is not attached to an activity at this point.
        mPreferences = AppPreferences(activity!!)
        // The enter transition waits until startPostponedEnterTransition is called.
        postponeEnterTransition()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sharedElementEnterTransition = TransitionInflater.from(context).inflateTransition(android.R.transition.move)
        }
        // No shared-element animation when returning.
        sharedElementReturnTransition = null
        return inflater.inflate(R.layout.fragment_popular_apps, container, false)
    }


    companion object {
        /**
         * The arguments bundle is set but left empty, so nothing is passed in.
         */
        fun newInstance(): CategoriesFragment {
            val args = Bundle()
            val fragment = CategoriesFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onDestroyView() {
        onSaveInstanceState(Bundle())
        super.onDestroyView()
    }
    override fun onSaveInstanceState(outState: Bundle) {
        // Both lists are ArrayList. Their elements must also be Serializable for the saved state
        // to be written.
        outState.putSerializable(titlesKey, categoryList)
        outState.putSerializable(appsKey, appLists)
        super.onSaveInstanceState(outState)
    }

    override fun initViews(view: View?) {
        swipeRefresh = view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        swipeRefresh!!.setColorSchemeResources(R.color.color_tab_selected, R.color.links)
        // Each pull reloads all categories. The spinner is cleared again in hideRefreshing when
        // the result arrives.
        swipeRefresh!!.setOnRefreshListener {
            mPresenter.loadCategories()
        }
        recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView!!.layoutManager =
                LinearLayoutManager(activity)

        // The adapter keeps a reference to the current promotedApps object. Reassigning the field
        // later does not reach it.
        val recyclerAdapter =  PopularAdapter(categoryList, promotedApps, this, activity!!)
        recyclerView!!.adapter = recyclerAdapter

    }

    override fun onAppsItemClick(view: View, app: AppsList) {
        // Clicks are ignored until a user profile is stored.
        if(mPreferences.getUserProfile() == null) return
        // Views with any other id fall through the when, so their clicks do nothing.
        when (view.id) {
            R.id.appItem, R.id.topAppOwner, R.id.gameDetails -> {
                handleAppItem(app)
            }
            R.id.appImage, R.id.game_image -> {
                openDetail(view, app.title, app.id, app.background)
            }
        }
    }

    override fun onAppSelected(categoryId: Int, title: String) {
       // categoryId and title come from the adapter's "more" click for the row's category.
       startActivity(CategoryActivity.createIntent(activity!!, title,  categoryId))
    }

    override fun onCategoriesLoaded(categories: Categories) {
        hideRefreshing()
        promotedApps = categories.data.promotedApps
        // Clear and refill in place. The adapter holds this same list instance, so assigning a new
        // list would leave it showing the old data.
        categoryList.clear()
        appLists.clear()
        // Categories with an empty top list are dropped. For example, 5 categories with 2 empty
        // give 3 category rows plus the header, so 4 items.
        categoryList.addAll(categories.data.category
            .filter { it.top.isNotEmpty() })
        (recyclerView!!.adapter as PopularAdapter).setPromotedApps(promotedApps)
        recyclerView!!.adapter?.notifyDataSetChanged()

    }

    override fun onAppsLoaded(apps: Apps, position: Int, removedFromList: Boolean) {

    }

    override fun hideLoading() {

    }

    override fun hideRefreshing() {
        swipeRefresh!!.isRefreshing = false
    }

}
