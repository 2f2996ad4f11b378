package tech.solnovia.sdk

/**
 * Called by the SessionManager once no started session is active any more.
 */
internal class SessionManagerSdkCallback(
    private val sdk: CommonSdk
) : () -> Unit {
    /**
     * Forwards each call; this class adds no check of its own.
     */
    override fun invoke() {
        sdk.doOnNoActiveSessions()
    }
}
