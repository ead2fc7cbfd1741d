package unnamed

interface Fetcher {
    /**
     * Being suspend, this can only be called from a coroutine.
     */
    suspend fun fetch(app: a0, fetch: q90, query: AppsResult, options: q0): k0
    fun canHandle(fetch: q90, from: String): Boolean
}
