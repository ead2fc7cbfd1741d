/*
 * A sink that takes one message, which may be null.
 */
package unnamed

interface MessageLog {
    interface Sink {
        fun log(message: String?)
    }
}
