package tech.solnovia.sdk

/**
 * Runs a session's scheduled actions.
 */
internal interface ActionExecutor {
    /**
     * Must return at once: the implementation starts a coroutine and leaves.
     */
    fun launch(session: Session)
}
