/*
 * Lists SDK states as a sleep or logged phase with connecting, connected or error, plus checking,
 * allowed and denied.
 */
package tech.solnovia.sdk

enum class SdkState {
    SLEEP_CONNECTING,
    SLEEP_CONNECTED,
    SLEEP_ERROR,
    LOGGED_CONNECTING,
    LOGGED_CONNECTED,
    LOGGED_ERROR,
    CHECKING,
    ALLOWED,
    DENIED;

    /**
     * CHECKING, ALLOWED and DENIED also count as logged in, as do the LOGGED_ states.
     */
    val isLoggedIn get() = this != SLEEP_CONNECTING && this != SLEEP_CONNECTED && this != SLEEP_ERROR

    fun canStartGame() = connectionStatus() == ConnectionStatus.CONNECTED

    val isActive get() = this == CHECKING || this == ALLOWED

    fun connectionStatus(): ConnectionStatus? =
        when (this) {
            // Null means no result yet, so canStartGame is false while connecting.
            SLEEP_CONNECTING, LOGGED_CONNECTING -> null
            SLEEP_ERROR, LOGGED_ERROR -> ConnectionStatus.ERROR
            else -> ConnectionStatus.CONNECTED
        }

    val isConnectionError get() = this == SLEEP_ERROR || this == LOGGED_ERROR
}
