/*
 * Abstract BaseFrameLayout that keeps the Context it was built with as the public mContext
 * property.
 */
package unnamed

import android.content.Context

abstract class ContextFrameView(val mContext: Context) : BaseFrameLayout(mContext)
