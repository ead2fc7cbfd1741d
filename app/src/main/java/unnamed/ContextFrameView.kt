package unnamed

import android.content.Context
import android.widget.FrameLayout

/**
 * mContext is both kept as a property and passed to BaseFrameLayout.
 */
abstract class ContextFrameView(val mContext: Context) : BaseFrameLayout(mContext) {

    init {
        // Created with this context but not kept
        FrameLayout(mContext)
    }
}
