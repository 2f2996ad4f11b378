package tech.solnovia.sdk

/**
 * Client-side API
 */
public interface XpointSdkExtendedApi : XpointSdkApi {
    /**
     * Separate from version() in XpointSdkApi; both return a String.
     */
    public fun buildVersion(): String

    /**
     * Validate the passed clientKey
     */
    @Throws(InterruptedException::class)
    public fun isClientKeyValidUnsafe(clientKey: String): Boolean

    /**
     * Create or restore session
     */
    public fun session(clientKey: String, userId: String): Session

    /**
     * Create or restore session
     */
    public fun session(clientKey: String, userId: String, clientBrand: String?): Session

    /**
     * Restore the session by id
     */
    public fun sessionById(sessionId: String): Session?

    /**
     * Create or restore session with user from external system
     */
    public fun externalSession(clientKey: String, userId: String, externalSessionId: String): Session

    /**
     * Create or restore session with user from external system
     */
    public fun externalSession(clientKey: String, userId: String, externalSessionId: String, clientBrand: String?): Session

    /**
     * Stop the SDK
     */
    public fun stop()

    /**
     * Returned items are XpointSdkApi.Session, not the extended Session below.
     */
    public fun activeSessions(): List<Session>

    /**
     * Enable the connection status flow
     */
    public fun enableConnectionStatusFlow()

    /**
     * Extends the base session with optional metadata; webVersion and userAgent return the base
     * Session type, so extended calls cannot be chained after them.
     */
    public interface Session : XpointSdkApi.Session {

        // Sets the web version reported with this session.
        public fun webVersion(webVersion: String?): XpointSdkApi.Session
        /**
         * Sets user agent to session
         */
        public fun userAgent(userAgent: String?): XpointSdkApi.Session

        /**
         * Add additional GPS coordinates from user
         */
        public fun additionalGps(latitude: Double, longitude: Double, accuracy: Double, timestamp: Long)

    }
}
