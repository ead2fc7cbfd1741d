/*
 * Main-thread callbacks that report a load's start, failure or ready resource, each with a
 * nullable Drawable.
 */
package unnamed

import android.graphics.drawable.Drawable
import androidx.annotation.MainThread

interface Target {

    @MainThread
    fun onLoadStarted(placeholder: Drawable?)

    @MainThread
    fun onLoadFailed(errorDrawable: Drawable?)

    @MainThread
    fun onResourceReady(resource: Drawable?)
}
