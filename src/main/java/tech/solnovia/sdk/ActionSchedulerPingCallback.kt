package tech.solnovia.sdk

/**
 * Run by the ActionScheduler after each ping and check: sends the metrics queued so far.
 */
internal class ActionSchedulerPingCallback(
    private val sdk: CommonSdk
) : suspend (Session) -> Unit {
    override suspend fun invoke(session: Session) {
        // Runs after every ping and check, including failed ones.
        sdk.sendMetrics(session)
    }
}
