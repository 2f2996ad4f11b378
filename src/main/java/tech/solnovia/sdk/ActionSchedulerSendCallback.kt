package tech.solnovia.sdk

/**
 * Collects and sends the session's data; the flag forces a fresh collection.
 */
internal class ActionSchedulerSendCallback(
    private val sdk: CommonSdk
) : suspend (Session, Boolean) -> Unit {
    override suspend fun invoke(session: Session, updateAnyway: Boolean) {
        // false is passed by the scheduled app send, true to force a fresh collection.
        sdk.updateAndSend(session, updateAnyway)
    }
}
