package unnamed

import android.content.Context
import android.widget.FrameLayout

/**
 * Base of the overlays shown over other apps; its context reaches the resources.
 */
abstract class BaseOverlayView(context: Context) : FrameLayout(context)
