package com.veltaza.kosherapp

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.kosherapp.data.api.content.response.AppsList
import com.veltaza.kosherapp.data.api.content.response.Categories
import com.veltaza.kosherapp.view.activity.CategoryActivity
import com.veltaza.kosherapp.view.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.AppFlags
import unnamed.CategoriesFragment

@RunWith(RobolectricTestRunner::class)
class BrowseTest {

    @Test
    fun moreOpensTheRowsCategoryWithItsApps() {
        TestSupport.startHost()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        TestSupport.waitFor { (list.adapter?.itemCount ?: 0) > 1 }
        list.measure(0, 0); list.layout(0, 0, 1080, 6000)
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.title)?.text == "Education" }
        row.findViewById<TextView>(R.id.more).performClick()

        val intent = shadowOf(main).nextStartedActivity
        assertEquals(CategoryActivity::class.java.name, intent.component!!.className)
        assertEquals(2, intent.getIntExtra(AppFlags.Keys.categoryIdKey, 0))

        val category = Robolectric.buildActivity(CategoryActivity::class.java, intent).setup().get()
        assertEquals("Education", category.supportActionBar!!.title)
        val apps = category.findViewById<RecyclerView>(R.id.recycler_view)
        TestSupport.waitFor { (apps.adapter?.itemCount ?: 0) > 0 }
        assertEquals(6, apps.adapter!!.itemCount)
        apps.measure(0, 0); apps.layout(0, 0, 1080, 6000)
        val titles = (0 until apps.childCount).mapNotNull { apps.getChildAt(it).findViewById<TextView>(R.id.game_title)?.text?.toString() }
        assertEquals(true, titles.containsAll(listOf("Hebrew Alphabet", "Math Kids")))
    }

    @Test
    fun aCategoryWithoutAppsGetsNoRow() {
        TestSupport.startHost()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        TestSupport.waitFor { (list.adapter?.itemCount ?: 0) > 1 }
        val fragment = main.supportFragmentManager.findFragmentById(R.id.fl) as CategoriesFragment

        val categories = Categories()
        categories.data = categories.Data()
        categories.data.category.add(categories.Category().apply { id = 1; title = "Games"; top.add(AppsList(id = 101, title = "Chess Master")) })
        categories.data.category.add(categories.Category().apply { id = 9; title = "Empty" })
        fragment.onCategoriesLoaded(categories)

        assertEquals(2, list.adapter!!.itemCount)
    }
}
