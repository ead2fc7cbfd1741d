package unnamed

import androidx.annotation.MainThread

interface MainThreadProvider {

    @MainThread
    suspend fun fetchAsync(): AppsResult

    companion object Holder
}
