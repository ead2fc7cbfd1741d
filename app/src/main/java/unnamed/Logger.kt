/*
 * Provides a logging facade where every method and sink drops its input. AppLog and AppLogger are
 * other names for the same object. The HTTP logger passes each line through tree() to NoOpTree.
 */
package unnamed

import java.util.concurrent.atomic.AtomicReference
import okhttp3.logging.HttpLoggingInterceptor

typealias AppLog = Logger
typealias AppLogger = Logger

/**
 * All methods discard their input, though callers still build the arguments.
 */
object Logger {
    /**
     * Always returns the single NoOpTree object, so every line the HTTP logger receives is
     * discarded.
     */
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
    fun error(TAG: String, message: String?) {
    }

    @JvmStatic
    fun log(TAG: String, message: String, throwable: Throwable) {
    }

    /** The HTTP log sink, discarding like the rest. */
    val logger = AtomicReference(HttpLoggingInterceptor.Logger { tree().log(it) })

    @JvmStatic
    fun info(TAG: String, message: String) {
    }

    @JvmStatic
    fun trace(TAG: String, message: String) {
    }

    @JvmStatic
    fun e(TAG: String, message: String) {
    }

    @JvmStatic
    fun i(TAG: String, message: String) {
    }

    @JvmStatic
    fun w(TAG: String, message: String) {
    }
}
