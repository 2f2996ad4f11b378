package tech.solnovia.sdk

import org.junit.Assert.assertEquals
import org.junit.Test
import tech.solnovia.sdk.SdkState.ALLOWED
import tech.solnovia.sdk.SdkState.CHECKING
import tech.solnovia.sdk.SdkState.DENIED
import tech.solnovia.sdk.SdkState.LOGGED_CONNECTED
import tech.solnovia.sdk.SdkState.LOGGED_CONNECTING
import tech.solnovia.sdk.SdkState.LOGGED_ERROR
import tech.solnovia.sdk.SdkState.SLEEP_CONNECTED
import tech.solnovia.sdk.SdkState.SLEEP_CONNECTING
import tech.solnovia.sdk.SdkState.SLEEP_ERROR

class StateTest {
    private val listener = FlowBasedStateListener()
    private val statuses = mutableListOf<Boolean>()
    private val state = State(listener).apply { setConnectionStatusCallback { statuses += it } }

    private fun seen(vararg steps: () -> Unit) = steps.map { it(); listener.sdkStateFlow.value }

    // Issue 5 job 6: connecting/connected/error before and after login; a new request after an error connects again.
    @Test
    fun connection() {
        assertEquals(
            listOf(SLEEP_CONNECTED, SLEEP_ERROR, SLEEP_ERROR, SLEEP_CONNECTING, SLEEP_CONNECTED, LOGGED_CONNECTING,
                LOGGED_CONNECTING, LOGGED_ERROR, LOGGED_CONNECTING, LOGGED_CONNECTED),
            seen(state::finishConnecting, state::failConnecting, state::failConnecting, state::tryConnecting,
                state::finishConnecting, { state.update(LOGGED_CONNECTING) }, state::tryConnecting,
                state::failConnecting, state::tryConnecting, state::finishConnecting)
        )
        assertEquals(listOf(true, false, true, false, true), statuses)
    }

    // Issue 5 job 6: checking/allowed/denied stay on a server answer; the callback fires only when the status changes.
    @Test
    fun checking() {
        state.update(LOGGED_CONNECTED)
        for (s in listOf(CHECKING, ALLOWED, DENIED)) {
            assertEquals(listOf(s, s), seen({ state.update(s) }, state::finishConnecting, state::tryConnecting).drop(1))
        }
        assertEquals(listOf(LOGGED_ERROR, LOGGED_CONNECTING, ALLOWED),
            seen(state::failConnecting, state::tryConnecting, { state.update(ALLOWED) }))
        assertEquals(ALLOWED, state.sdkState)
        assertEquals(listOf(true, false, true), statuses)
    }
}
