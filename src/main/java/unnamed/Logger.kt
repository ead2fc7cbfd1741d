package unnamed

/**
 * All methods discard their input, though callers still build the arguments.
 */
object Logger {
    fun tree(): MessageLog.Sink = NoOpTree

    object NoOpTree : MessageLog.Sink {
        override fun log(message: String?) = Unit
    }

    @JvmStatic
    fun log(TAG: String, `object`: Any) {
    }

    @JvmStatic
    fun log(TAG: String, message: String) {
    }

    @JvmStatic
    fun verbose(TAG: String, message: String?) {
    }

    @JvmStatic
    fun debug(TAG: String, message: String) {
    }

    @JvmStatic
    fun error(TAG: String, message: String) {
    }

    @JvmStatic
    fun log(TAG: String, message: String, throwable: Throwable) {
    }
}
