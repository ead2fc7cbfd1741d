package com.veltaza.kosherapp

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.kosherapp.view.activity.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun homeShowsTheBackendsCategories() {
        TestSupport.startHost()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        TestSupport.waitFor { (list.adapter?.itemCount ?: 0) > 1 }
        list.measure(0, 0); list.layout(0, 0, 1080, 6000)
        val titles = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.title)?.text?.toString() }
        assertTrue(titles.toString(), titles.containsAll(listOf("Games", "Education")))
    }
}
