/*
 * Shows a full-screen, translucent FrameLayout as a system overlay window above other apps, then
 * removes it again. show() and removeOverlay() both post their work to the main looper. As a
 * result, adds and removes run on the UI thread in the order they were called. windowManager stays
 * null until the first posted add runs, so removeOverlay does nothing before that.
 */
package unnamed

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.WindowManager
import android.widget.FrameLayout
import com.veltaza.kosherapp.R

abstract class WindowOverlay(private val mContext: Context) : BaseOverlayView(mContext) {

    private val overlayLayout: FrameLayout = FrameLayout(mContext)
    private var windowManager: WindowManager? = null

    @Synchronized
    fun show() {
        // Before Android O the older TYPE_PRIORITY_PHONE type is used. From O on,
        // TYPE_APPLICATION_OVERLAY is the type apps use for windows drawn over other apps.
        val windowType = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_PRIORITY_PHONE else WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        Handler(Looper.getMainLooper()).post {
            // FLAG_NOT_FOCUSABLE keeps key input going to the window underneath. TRANSLUCENT lets
            // a see-through background show what is below.
            val params = WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    windowType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT)
            params.gravity = Gravity.CENTER
            try {
                windowManager = mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                windowManager!!.addView(overlayLayout, params)
            } catch(e: Exception) {
                // If the add fails, for example without overlay permission, the error is only
                // logged. windowManager is assigned before addView runs, so a later remove still
                // tries and its failure is caught.
                e.printStackTrace()
            }

            // The background is set even when the add above failed.
            overlayLayout.background = context.resources.getDrawable(R.drawable.overlay_bg)
        }
    }

    fun removeOverlay() {
        // Posted like the add in show(), so it runs after an add that is still waiting.
        Handler(Looper.getMainLooper()).post {
            synchronized(this) {
                try {
                    windowManager?.run {
                        removeView(overlayLayout)
                    }
                } catch (e: Exception) {
                    // the overlay may not be attached
                }
            }
        }
    }
}
