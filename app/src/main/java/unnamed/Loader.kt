/*
 * Defines a main-thread suspend fetch for a resume target, with ResultHandler as the shared
 * instance.
 */
package unnamed

import androidx.annotation.MainThread

interface Loader {

    @MainThread
    suspend fun fetch(target: ResumeTarget<*>, result: ChannelResult)

    companion object {
        @JvmField
        val instance: Loader = ResultHandler
    }
}
