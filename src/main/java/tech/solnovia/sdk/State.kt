package tech.solnovia.sdk

import tech.solnovia.AtomicReference

/**
 * The SDK state machine: connecting, connected or error, each either before login (SLEEP_*) or
 * after it (LOGGED_*), plus checking/allowed/denied. Every change goes to the listener; a change of
 * the connection status (ConnectionStatus.fromState) goes to the connection status callback.
 */
class State(private val listener: StateListener) {
    private val sdkStateRef = AtomicReference(SdkState.SLEEP_CONNECTING)
    /**
     * Null until the first state that has a connection status, so that status always reaches the
     * callback.
     */
    private val reportedConnectionStatus = AtomicReference<ConnectionStatus?>(null)
    private val connectionStatusCallbackRef = AtomicReference<((Boolean) -> Unit)?>(null)

    val sdkState: SdkState
        get() = sdkStateRef.value

    fun isLoggedIn(): Boolean = sdkState.isLoggedIn

    fun update(newState: SdkState) {
        sdkStateRef.value = newState
        // The listener gets every update, repeats included; only the callback is filtered.
        listener.onSdkStateUpdate(newState)
        // States with no connection status leave the reported status and the callback untouched.
        val status = ConnectionStatus.fromState(newState) ?: return
        val previous = reportedConnectionStatus.value
        reportedConnectionStatus.value = status
        if (previous != status) {
            connectionStatusCallbackRef.value?.invoke(status == ConnectionStatus.CONNECTED)
        }
    }

    /**
     * A callback set later is not told the current status; it hears only the next change.
     */
    fun setConnectionStatusCallback(callback: (Boolean) -> Unit) {
        connectionStatusCallbackRef.value = callback
    }

    /**
     * A request to the servers starts: after a connection error the state goes back to connecting.
     */
    fun tryConnecting() {
        if (sdkState.isConnectionError) {
            update(if (isLoggedIn()) SdkState.LOGGED_CONNECTING else SdkState.SLEEP_CONNECTING)
        }
    }

    /**
     * The servers answered: a connecting or error state becomes connected; checking, allowed and
     * denied stay.
     */
    fun finishConnecting() {
        if (sdkState.connectionStatus() != ConnectionStatus.CONNECTED) {
            update(if (isLoggedIn()) SdkState.LOGGED_CONNECTED else SdkState.SLEEP_CONNECTED)
        }
    }

    fun failConnecting() {
        update(if (isLoggedIn()) SdkState.LOGGED_ERROR else SdkState.SLEEP_ERROR)
    }
}
