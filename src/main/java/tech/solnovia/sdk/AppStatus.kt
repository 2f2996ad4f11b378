package tech.solnovia.sdk

/**
 * Snapshot of the legacy SDK state: the implicit session's values and every active session.
 */
data class AppStatus(
    val isLogged: Boolean,
    val isConnected: Boolean,
    val version: String,
    val host: String,
    val session: Session,
    val activeSessions: List<Session>,
) {
    /**
     * Inside AppStatus this nested type shadows the SDK's Session; both session fields use it.
     */
    data class Session(
        val userId: String?,
        val clientKey: String?,
        val clientBrand: String?,
        val customData: String?,
        val isConnected: Boolean,
    )
}
