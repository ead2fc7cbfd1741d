/*
 * A main-thread suspend call that answers the Coil Size to load.
 */
package unnamed

import coil.size.Size

import androidx.annotation.MainThread

interface SizeResolver {

    @MainThread
    suspend fun size(): Size

    companion object Holder
}
