package unnamed

import android.content.Context

class BootstrapConfig(val debugMode: Boolean = AppFlags.debugMode)

class BootstrapCallbacks(val onStarted: (Context) -> Unit = {})

/**
 * Applies the start-up settings before anything else of the app runs.
 */
object Bootstrap {
    fun start(context: Context, config: BootstrapConfig, callbacks: BootstrapCallbacks) {
        AppFlags.debugMode = config.debugMode
        callbacks.onStarted(context)
    }
}
