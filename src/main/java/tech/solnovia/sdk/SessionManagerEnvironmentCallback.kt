package tech.solnovia.sdk

/**
 * The serial number provider of the SessionManager.
 */
internal class SessionManagerEnvironmentCallback(
    private val environment: Environment
) : () -> String {
    /**
     * Asked on every call; nothing is cached here.
     */
    override fun invoke(): String = environment.serialNumber()
}
