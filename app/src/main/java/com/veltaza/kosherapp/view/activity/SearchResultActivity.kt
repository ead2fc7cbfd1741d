/*
 * Lists the apps of one category in a RecyclerView fed by AppsPresenter in pages of 20. The title
 * and category id come from the extras that newIntent sets. The first load and each
 * pull-to-refresh request offset 0 with clear set, so onAppsLoaded replaces appList. Scrolling to
 * the last item requests the next page, which is appended. The pagination field also acts as a
 * guard: it is cleared when a page is requested and set again only when onAppsLoaded delivers, so
 * repeated scroll events send one request at a time.
 */
package com.veltaza.kosherapp.view.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.veltaza.kosherapp.R
import com.veltaza.kosherapp.base.BaseActivity
import com.veltaza.kosherapp.data.api.content.response.Apps
import com.veltaza.kosherapp.data.api.content.response.AppsList
import com.veltaza.kosherapp.data.api.content.response.Categories
import unnamed.AppFlags
import unnamed.AppViewListener
import unnamed.AppsPresenter
import unnamed.AppsView
import unnamed.SearchResultsAdapter

class SearchResultActivity : BaseActivity(), AppViewListener, AppsView {

    private lateinit var mPresenter: AppsPresenter<AppsView>
    private var recyclerView: RecyclerView? = null

    private val appList = ArrayList<AppsList>()
    private val adapter = SearchResultsAdapter(appList, this)
    private var pagination: Apps.Pagination? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_recycler_view_swipe)

        mPresenter = AppsPresenter(this, this)
        setupViews()

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = intent.getStringExtra(AppFlags.Keys.titleKey)
        // A missing extra falls back to category id 0.
        val categoryId = intent.getIntExtra(AppFlags.Keys.categoryIdKey, 0)
        mPresenter.loadApps(categoryId, 20, 0, true)
    }

    override fun bindApp(view: View, app: AppsList) {
        // A tap on an ImageView opens the detail screen. Any other view handles the item only for
        // a logged-in user and otherwise does nothing.
        if (view !is ImageView) {
            if (userPreferences.isLoggedIn()) {
                handleAppItem(app)
            }
        } else {
            openDetail(view, app.title, app.id, app.background)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onError(error: String): Boolean {
        // Stops the spinner so a failed load or refresh does not leave it running.
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false
        return super.onError(error)
    }

    override fun onAppsLoaded(apps: Apps, offset: Int, clear: Boolean) {
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false
        pagination = apps.data.pagination
        if (clear) {
            // clear is true for the first page and for refreshes, so old rows are removed, while
            // later pages keep them. appList is the list passed to the adapter, so the adapter is
            // fully notified after it changes.
            appList.clear()
        }
        appList.addAll(apps.data.apps)
        recyclerView!!.adapter?.notifyDataSetChanged()
    }

    private fun setupViews() {
        recyclerView = findViewById(R.id.recycler_view)
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setColorSchemeResources(R.color.colorAccent, R.color.colorAccentLight)

        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                val categoryId = intent.getIntExtra(AppFlags.Keys.categoryIdKey, 0)
                mPresenter.loadApps(categoryId, 20, 0, true)
            }
        })
        // Set before the first load so the spinner shows until onAppsLoaded or onError turns it
        // off.
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = true

        recyclerView!!.layoutManager = LinearLayoutManager(this)
        recyclerView!!.adapter = adapter
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (pagination == null || !adapter.isLast) {
                    return
                }

                pagination?.let {
                    // Example: offset 0, limit 20, total 45 gives 20 < 45, so offset 20 is
                    // requested. Then 40 < 45 requests offset 40. Then 60 is not below 45, so
                    // loading stops.
                    if ((it.offset + it.limit) < it.total) {
                        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = true
                        val categoryId = intent.getIntExtra(AppFlags.Keys.categoryIdKey, 0)
                        // The next page starts after the items shown. For example, 20 items request
                        // offset 20.
                        mPresenter.loadApps(categoryId, 20, adapter.itemCount, false)
                        // Cleared so that further scroll events return early until the requested
                        // page arrives.
                        pagination = null
                    }
                }
            }
        })
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    override fun onCategoriesLoaded(categories: Categories) {
    }

    companion object {
        fun newIntent(context: Context, title: String, categoryId: Int): Intent {
            return Intent(context, SearchResultActivity::class.java).apply {
                putExtra(AppFlags.Keys.titleKey, title)
                putExtra(AppFlags.Keys.categoryIdKey, categoryId)
            }
        }
    }
}
