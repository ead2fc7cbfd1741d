/*
 * Drives MainActivity's search screen with Robolectric against the stub backend. The test opens
 * search from the menu, submits terms through the keyboard's search action, and checks the results
 * list, the activity a category row starts, the no-results text and closing. search reuses the
 * same input each time and returns the one results RecyclerView, so later queries are read from
 * the same list and adapter. texts gathers every TextView's text under a view, so the no-results
 * message can be found anywhere in the window.
 */
package com.veltaza.kosherapp

import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.kosherapp.view.activity.MainActivity
import com.veltaza.kosherapp.view.activity.SearchResultActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.AppFlags
import unnamed.SearchFragment

@RunWith(RobolectricTestRunner::class)
class SearchTest {

    /**
     * Walks the tree depth-first: a TextView gives its own text, a ViewGroup gives its
     * descendants' texts in child order, and any other view gives nothing; hidden views are
     * included.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun search(main: MainActivity, term: String): RecyclerView {
        val input = main.findViewById<EditText>(R.id.searchInput)
        input.setText(term)
        // Submits with IME_ACTION_SEARCH, so the query takes the path a keyboard's search key
        // would, not a button's.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        return main.findViewById(R.id.resultsList)
    }

    @Test
    fun aCategoryResultOpensItsAppsAndNoResultsTellsSo() {
        TestSupport.startHost()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A user who is not set up is sent to the registering flow first.
        TestSupport.waitFor { shadowOf(main).nextStartedActivity != null }
        shadowOf(main).clickMenuItem(R.id.action_search)
        TestSupport.waitFor { main.supportFragmentManager.findFragmentByTag(MainActivity.searchTag)?.view != null }

        val results = search(main, "edu")
        // Waits for both a non-empty adapter and a visible list, because rows alone do not prove
        // the list is shown.
        TestSupport.waitFor { (results.adapter?.itemCount ?: 0) > 0 && results.visibility == View.VISIBLE }
        // Robolectric lays nothing out by itself; measuring and laying out in a 1080x2000 box
        // makes the RecyclerView create rows, so getChildAt(0) is not null.
        results.measure(0, 0); results.layout(0, 0, 1080, 2000)
        assertEquals("Education", results.getChildAt(0).findViewById<TextView>(R.id.textView).text.toString())
        results.getChildAt(0).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(SearchResultActivity::class.java.name, intent.component!!.className)
        // The category id arrives as an int extra under the AppFlags key; 0 is the fallback, so an
        // absent extra fails the check against 2.
        assertEquals(2, intent.getIntExtra(AppFlags.Keys.categoryIdKey, 0))

        search(main, "chess")
        // The adapter is the same one as before, so exactly one item means the chess results
        // replaced the category results.
        TestSupport.waitFor { results.adapter!!.itemCount == 1 }
        results.measure(0, 0); results.layout(0, 0, 1080, 2000)
        assertEquals("Chess Master", results.getChildAt(0).findViewById<TextView>(R.id.textView).text.toString())

        search(main, "no such app")
        TestSupport.waitFor { texts(main.window.decorView).contains("לא נמצאו תוצאות חיפוש") }
        assertEquals(View.GONE, results.visibility)

        main.findViewById<View>(R.id.closeButton).performClick()
        TestSupport.waitFor { main.supportFragmentManager.findFragmentByTag(MainActivity.searchTag) == null }
        // Closing removes the fragment by tag, leaves no SearchFragment in the fl container, and
        // starts no activity.
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.fl) !is SearchFragment)
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
