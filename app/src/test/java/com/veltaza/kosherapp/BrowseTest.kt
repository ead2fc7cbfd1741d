/*
 * Robolectric tests of the home screen's category rows. More opens the category screen and pages
 * through its apps. A tile's image opens the detail screen, and its download controls start APK
 * downloads. A category with no apps gets no row. Data comes after TestSupport.startHost or
 * loginAs, and TestSupport.waitFor waits on each asynchronous load.
 */
package com.veltaza.kosherapp

import android.app.DownloadManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.kosherapp.data.api.content.response.AppsList
import com.veltaza.kosherapp.data.api.content.response.Categories
import com.veltaza.kosherapp.view.activity.CategoryActivity
import com.veltaza.kosherapp.view.activity.DetailActivity
import com.veltaza.kosherapp.view.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.AppFlags
import unnamed.AppPreferences
import unnamed.CategoriesFragment

@RunWith(RobolectricTestRunner::class)
class BrowseTest {

    @Test
    fun moreOpensTheRowsCategoryWithAllItsAppsPageByPage() {
        TestSupport.startHost()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = home(main)
        row(list, "Games").findViewById<TextView>(R.id.more).performClick()

        val intent = shadowOf(main).nextStartedActivity
        assertEquals(CategoryActivity::class.java.name, intent.component!!.className)
        // Games is category 1, passed under categoryIdKey.
        assertEquals(1, intent.getIntExtra(AppFlags.Keys.categoryIdKey, 0))

        val category = Robolectric.buildActivity(CategoryActivity::class.java, intent).setup().get()
        assertEquals("Games", category.supportActionBar!!.title)
        val apps = category.findViewById<RecyclerView>(R.id.recycler_view)
        TestSupport.waitFor { (apps.adapter?.itemCount ?: 0) > 0 }
        // The first page holds 20 apps.
        assertEquals(20, apps.adapter!!.itemCount)

        // The end of the list loads the next page: all 22 Games, none twice.
        apps.measure(0, 0); apps.layout(0, 0, 1080, 1920)
        // Scrolling to position 19, the last of the first page, and laying out again lets the list
        // reach its end and ask for the next page.
        apps.scrollToPosition(19); apps.layout(0, 0, 1080, 1920)
        TestSupport.waitFor { apps.adapter!!.itemCount == 22 }
        // A 6000-pixel layout makes all 22 rows children, so their titles can be read.
        apps.layout(0, 0, 1080, 6000)
        val titles = (0 until apps.childCount).map { apps.getChildAt(it).findViewById<TextView>(R.id.game_title).text.toString() }
        // 22 distinct titles among 22 items shows that no app from the first page came back on the
        // second.
        assertEquals(22, titles.distinct().size)
        assertTrue(titles.containsAll(listOf("Minesweeper", "Spot the Difference")))
    }

    @Test
    fun aSignedUpUsersTileImageOpensTheDetailAndItsOtherControlDownloads() {
        // The user signs in at level 2 with permission group 2 before the home screen opens.
        loginAs("0523333333", level = 2)
        AppPreferences(RuntimeEnvironment.getApplication()).setUserPermissionGroup(2)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = home(main)
        val tile = row(list, "Games").findViewById<RecyclerView>(R.id.popular_rv_inner).getChildAt(0)
        // Child 0 of the list is the promoted header, and this is the second tile of its inner
        // list.
        val promoted = list.getChildAt(0).findViewById<RecyclerView>(R.id.popular_rv_inner).getChildAt(1)

        tile.findViewById<View>(R.id.game_image).performClick()
        val detail = shadowOf(main).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, detail.component!!.className)
        // The detail screen gets the app id, 101 for Chess Master, under categoryIdKey.
        assertEquals(101, detail.getIntExtra(AppFlags.Keys.categoryIdKey, 0))

        // Chess Master from its row, Daily Daf from the promoted header.
        val downloads = shadowOf(RuntimeEnvironment.getApplication().getSystemService(DownloadManager::class.java))
        for ((control, id) in listOf(tile.findViewById<View>(R.id.topAppOwner) to 101, promoted.findViewById<View>(R.id.gameDetails) to 203)) {
            // Each control is clicked after TestSupport.freshTracker. The wait ends when the last
            // request's URI ends in files/apk/ followed by that control's app id.
            TestSupport.freshTracker()
            control.performClick()
            TestSupport.waitFor { downloads.getRequest(TestSupport.lastRequestId())?.let { shadowOf(it).uri.toString().endsWith("files/apk/$id.apk") } == true }
        }
    }

    @Test
    fun aCategoryWithoutAppsGetsNoRow() {
        TestSupport.startHost()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        TestSupport.waitFor { (list.adapter?.itemCount ?: 0) > 1 }
        // The home list's categories come from the CategoriesFragment held in R.id.fl.
        val fragment = main.supportFragmentManager.findFragmentById(R.id.fl) as CategoriesFragment

        val categories = Categories()
        categories.data = categories.Data()
        categories.data.category.add(categories.Category().apply { id = 1; title = "Games"; top.add(AppsList(id = 101, title = "Chess Master")) })
        categories.data.category.add(categories.Category().apply { id = 9; title = "Empty" })
        // onCategoriesLoaded is called directly with two categories: Games with one top app, and
        // Empty with none.
        fragment.onCategoriesLoaded(categories)

        // Two items: the header and the Games row; Empty adds nothing.
        assertEquals(2, list.adapter!!.itemCount)
    }

    private fun home(main: MainActivity): RecyclerView {
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        TestSupport.waitFor { (list.adapter?.itemCount ?: 0) > 1 }
        // A 6000-pixel layout makes every row a child, so row() can find it by title.
        list.measure(0, 0); list.layout(0, 0, 1080, 6000)
        return list
    }

    /**
     * Finds the child whose title view shows this text. first throws NoSuchElementException if no
     * row matches.
     */
    private fun row(list: RecyclerView, title: String) =
        (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.title)?.text == title }
}
