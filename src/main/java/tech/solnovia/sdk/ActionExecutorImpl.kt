package tech.solnovia.sdk

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class ActionExecutorImpl(
    private val currentTimeMillis: () -> Long
) : ActionExecutor {

    /**
     * Runs the session's due actions until the session stops or nothing is scheduled. It sleeps at
     * most MAX_SLEEP_MS at a time, so actions added for now and a stop are picked up soon.
     */
    override fun launch(session: Session) {
        GlobalScope.launch {
            // The loop runs on GlobalScope, so it ends only through the session or an empty
            // schedule, not a caller's scope.
            while (session.isActive(sendDeny = true)) {
                // A null ends the loop; an action added after that runs only after a new launch.
                val next = session.actions.execute(currentTimeMillis()) ?: break
                // Negative waits become 0, and long ones are capped, so a wait of 5000 sleeps
                // 1000.
                delay(next.coerceIn(0L, MAX_SLEEP_MS))
            }
        }
    }

    private companion object {
        const val MAX_SLEEP_MS = 1000L
    }
}
