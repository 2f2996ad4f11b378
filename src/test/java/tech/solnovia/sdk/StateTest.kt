package tech.solnovia.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import tech.solnovia.sdk.SdkState.ALLOWED
import tech.solnovia.sdk.SdkState.CHECKING
import tech.solnovia.sdk.SdkState.DENIED
import tech.solnovia.sdk.SdkState.LOGGED_CONNECTED
import tech.solnovia.sdk.SdkState.LOGGED_CONNECTING
import tech.solnovia.sdk.SdkState.LOGGED_ERROR
import tech.solnovia.sdk.SdkState.SLEEP_CONNECTED

class StateTest {
    private val listener = FlowBasedStateListener()
    private val statuses = mutableListOf<Boolean>()
    private val state = State(listener).apply { setConnectionStatusCallback { statuses += it } }

    /**
     * Runs each step and records the state seen right after it.
     */
    private fun seen(vararg steps: () -> Unit) = steps.map { it(); listener.sdkStateFlow.value }

    // Issue 5 job 6: checking and a check result stay on a server answer; the callback fires only when the status changes,
    // and a deny reports the connection as forbidden; a connected SDK can start a game before login.
    @Test
    fun checking() {
        state.update(LOGGED_CONNECTED)
        for (s in listOf(CHECKING, ALLOWED)) {
            // drop(1) skips the update itself; finishing or retrying a connection must leave
            // CHECKING and ALLOWED as they are.
            assertEquals(listOf(s, s), seen({ state.update(s) }, state::finishConnecting, state::tryConnecting).drop(1))
        }
        // A failure from ALLOWED drops to LOGGED_ERROR; a retry goes through LOGGED_CONNECTING.
        assertEquals(listOf(LOGGED_ERROR, LOGGED_CONNECTING, ALLOWED),
            seen(state::failConnecting, state::tryConnecting, { state.update(ALLOWED) }))
        assertEquals(ALLOWED, state.sdkState)
        state.update(DENIED)
        // Connected, error, connected again, then denied.
        assertEquals(listOf(true, false, true, false), statuses)
        assertTrue(SLEEP_CONNECTED.canStartGame())
    }
}
