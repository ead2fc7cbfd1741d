/*
 * Base for overlay views: subclasses set windowManager, and removeView detaches frameLayout from
 * it and cancels any pending runnable on the main-thread handler.
 */
package unnamed

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.widget.FrameLayout

abstract class BaseOverlayWindow(mContext: Context) : ContextFrameView(mContext)
{
    private val TAG : String by lazy {
        javaClass.simpleName
    }

    protected var windowManager : WindowManager? = null
    private val handler = Handler(Looper.getMainLooper())
    val runnable = Runnable { removeView() }
    val frameLayout = FrameLayout(mContext)
    fun removeView()
    {
        // Synchronized on the view so that concurrent removals do not interleave.
        synchronized (this) {
            try {
                handler.removeCallbacks(runnable)
                windowManager!!.removeView(frameLayout)
            }
            catch (ex : Exception) {
                // ignored: no window manager set or the view is not attached
            }
        }
    }
}
