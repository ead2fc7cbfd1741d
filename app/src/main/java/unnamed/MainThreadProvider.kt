package unnamed

import coil.size.Size as AppsResult

import androidx.annotation.MainThread

interface MainThreadProvider {

    @MainThread
    suspend fun fetchAsync(): AppsResult

    companion object Holder
}
