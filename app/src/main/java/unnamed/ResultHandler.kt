/*
 * Delivers a channel result to a resume target: a value resumes it, and a closed result cancels it
 * with its carried value.
 */
package unnamed

object ResultHandler : Loader {
    override suspend fun fetch(target: ResumeTarget<*>, result: ChannelResult) {
        when (result) {
            is ChannelValue -> {
                target.resume(result.value)
            }
            is ChannelClosed -> {
                target.cancel(result.value)
            }
        }
    }
}
