package unnamed

import android.content.Context
import android.widget.FrameLayout

/**
 * The frame layout the overlay views are built on.
 */
abstract class BaseFrameLayout(context: Context) : FrameLayout(context)
