package tech.solnovia.sdk

/**
 * Turns a device timestamp into the estimated server time for the Sender.
 */
internal class SenderTimeCallback(
    private val serverTimeEstimator: ServerTimeEstimator
) : (Long) -> Long {
    /**
     * Reads the estimator's current difference, so a newer ping changes the timestamps.
     */
    override fun invoke(deviceTime: Long): Long = serverTimeEstimator.serverTime(deviceTime)
}
