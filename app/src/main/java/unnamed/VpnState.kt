package unnamed

/** The stages HostService goes through, from the CONNECT intent to its teardown. */
enum class VpnState {
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    DISCONNECTED
}
