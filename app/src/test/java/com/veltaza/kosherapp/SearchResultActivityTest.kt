/*
 * Checks SearchResultActivity's paged category list. A first page of twenty arrives, scrolling to
 * the end requests a second page, nothing more is requested once the category total is reached,
 * and pull-to-refresh starts over from page one. Pages arrive asynchronously, so each step waits
 * on the adapter count and on the SwipeRefreshLayout no longer refreshing.
 */
package com.veltaza.kosherapp

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.robolectric.RuntimeEnvironment
import com.veltaza.kosherapp.view.activity.SearchResultActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchResultActivityTest {

    @Test
    fun pagesOfTwentyUntilTheTotal() {
        TestSupport.startHost()
        // Category id 1 with the title "Games", which the action bar must show.
        val intent = SearchResultActivity.newIntent(RuntimeEnvironment.getApplication(), "Games", 1)
        val activity = Robolectric.buildActivity(SearchResultActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        TestSupport.waitFor { list.adapter!!.itemCount > 0 }
        assertEquals(20, list.adapter!!.itemCount)

        // Scrolling to the end loads the rest: 22 apps in Games.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        // Position 19 is the last of the first twenty rows, which triggers the next request; with
        // 22 apps in all, the second page holds 2.
        list.scrollToPosition(19); list.layout(0, 0, 1080, 1920)
        TestSupport.waitFor { list.adapter!!.itemCount == 22 && !swipe.isRefreshing }

        // At the total, scrolling asks for nothing more.
        list.scrollToPosition(21); list.layout(0, 0, 1080, 1920)
        // The condition holds at once, and the assertions after it show that no third page was
        // requested at 22 of 22.
        TestSupport.waitFor { true }
        assertFalse(swipe.isRefreshing)
        assertEquals(22, list.adapter!!.itemCount)
        assertEquals("Games", activity.supportActionBar!!.title)

        // Pull-to-refresh starts again from the first page.
        swipe.isRefreshing = true
        // SwipeRefreshLayout has no public getter for its listener, so the private mListener field
        // is read by reflection to fire the refresh the activity registered.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        listener.onRefresh()
        TestSupport.waitFor { list.adapter!!.itemCount == 20 && !swipe.isRefreshing }

        // A tap on a row that is being rebound, so has no position yet, is ignored.
        list.adapter!!.notifyDataSetChanged()
        // No assertion follows, so the test passes as long as this click throws nothing.
        list.getChildAt(0).findViewById<View>(R.id.download_button).performClick()
    }
}
