/*
 * A log destination exposing a priority and receiving tagged messages with optional throwables.
 */
package unnamed

interface LogSink {

    val priority: Int

    fun log(tag: String, priority: Int, message: String, throwable: Throwable?)
}
