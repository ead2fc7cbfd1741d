package unnamed

import android.graphics.drawable.Drawable

/**
 * The outcome a Loader hands to its target: a value to resume with, or a closed channel's value
 * to cancel with.
 */
abstract class ChannelResult {
    open val drawable: Drawable? get() = null
}

class ChannelValue(val value: Any?) : ChannelResult()

class ChannelClosed(val value: Throwable?) : ChannelResult()

/**
 * What a Loader resumes or cancels.
 */
interface ResumeTarget<T> {
    fun resume(value: Any?)
    fun cancel(cause: Throwable?)
}
