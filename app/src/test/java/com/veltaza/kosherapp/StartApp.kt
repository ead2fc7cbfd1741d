/*
 * Opens one activity, chosen by the activity system property or MainActivity when that is unset or
 * blank, with string extras taken from the extras property. It lets the activity run about three
 * seconds of real time, lays the window out at 720x1280 pixels, prints each shown, non-blank text,
 * and saves a PNG of the drawn window.
 */
package com.veltaza.kosherapp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.FileOutputStream

/**
 * The start command (README): opens the app in Robolectric against the backend stand-in, as a user
 * opens it, prints the screen's visible texts and writes target/screen.png. Not part of the test
 * run; -Dactivity=<class> opens another activity, -Dextras=key=value,... gives it string extras.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        TestSupport.startHost()
        // takeIf turns a blank property into null, so the default class applies.
        val name = System.getProperty("activity")?.takeIf { it.isNotBlank() } ?: "com.veltaza.kosherapp.view.activity.MainActivity"
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(name) as Class<Activity>
        val intent = Intent(RuntimeEnvironment.getApplication(), type)
        // Splits on commas, then each part at its first '=': "a=b=c" gives key a and value "b=c".
        // Parts without '=' are skipped, and a value cannot contain a comma.
        System.getProperty("extras")?.split(',')?.filter { '=' in it }?.forEach {
            intent.putExtra(it.substringBefore('='), it.substringAfter('='))
        }
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        val end = System.currentTimeMillis() + 3000
        // The condition turns true only after the three-second end, so the looper is idled that
        // long and the 5000 ms timeout is not reached.
        TestSupport.waitFor(5000) { System.currentTimeMillis() > end }
        val root = activity.window.decorView
        // 720x1280 pixels is the configured 360x640 dp at xhdpi, where one dp is two pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 720, 1280)
        println("SCREEN ${activity.javaClass.simpleName}")
        texts(root).forEach { println("  $it") }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The file is written relative to the process's working directory.
        FileOutputStream("target/screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SCREENSHOT app/target/screen.png")
    }

    private fun texts(view: View): List<String> = when {
        // Unlike SearchTest's texts, a view that is not shown is skipped together with its
        // children, and blank texts are left out.
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
