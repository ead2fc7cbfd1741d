package unnamed

/** Holds the VPN's current state, set by HostService from its worker threads. */
object VpnStateManager {

    @Volatile
    private var state: VpnState = VpnState.DISCONNECTED

    fun setState(state: VpnState) {
        this.state = state
    }

    fun getState(): VpnState = state
}
