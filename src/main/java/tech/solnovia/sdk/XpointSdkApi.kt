package tech.solnovia.sdk

import co.touchlab.kermit.Severity
import kotlinx.serialization.Serializable

/**
 * Client-side API
 */
public interface XpointSdkApi {
    /**
     * Prepare logging for sending
     */
    public fun initializeLogSender()
    /**
     * Start collecting data about the device
     */
    public fun startDataCollection()
    /**
     * Check that the client key is valid
     */
    @Throws(XpointSdkException::class)
    public fun isClientKeyValid(clientKey: String): Boolean
    /**
     * Sdk unique identifier
     */
    public fun deviceId(): String
    /**
     * Build version
     */
    public fun version(): String
    /**
     * Get the host for the passed `clientKey`
     */
    public fun host(clientKey: String): String

    /**
     * Get the most suitable jurisdiction area and its candidates
     */
    @Throws(XpointSdkException::class)
    public fun suitableJurisdictionArea(clientKey: String, clientBrand: String?): JurisdictionAreas?

    /**
     * Get the relevant jurisdiction areas
     */
    @Throws(XpointSdkException::class)
    public fun availableJurisdictionAreas(clientKey: String): List<JurisdictionArea>
    /**
     * Get the relevant jurisdiction areas for the client brand
     */
    @Throws(XpointSdkException::class)
    public fun availableJurisdictionAreas(clientKey: String, clientBrand: String): List<JurisdictionArea>

    /**
     * Update User-Agent.
     *
     * @param userAgent A valid User-Agent header value.
     */
    public fun updateUserAgent(userAgent: String)
    /**
     * Get available game types
     */
    @Throws(XpointSdkException::class)
    public fun availableGameTypes(clientKey: String, clientBrand: String?, area: JurisdictionArea?): List<GameType>

    /**
     * Create session
     */
    public fun defaultSession(): Session?
    /**
     * Create or restore session
     */
    public fun defaultSession(clientKey: String, userId: String): Session
    /**
     * Create or restore session
     */
    public fun defaultSession(clientKey: String, userId: String, clientBrand: String?): Session
    /**
     * Create or restore session
     */
    public fun defaultSessionWithId(clientKey: String, userId: String, sessionId: String): Session
    /**
     * Create or restore session
     */
    public fun defaultSessionWithId(clientKey: String, userId: String, sessionId: String, clientBrand: String?): Session

    /**
     * A session bound to one client key, user and brand; setters such as jurisdictionArea(area)
     * and customData(customData) return the Session so calls can be chained.
     */
    public interface Session {
        public fun jurisdictionArea(): JurisdictionArea?
        /**
         * Overloads without an argument read the current value, those with one set it and return
         * the session.
         */
        public fun jurisdictionArea(area: JurisdictionArea?): Session
        public fun sessionId(): String
        public fun userId(): String
        public fun clientKey(): String
        public fun clientBrand(): String?
        public fun customData(): String?
        public fun customData(customData: String?): Session
        public fun deleteSession()
        /**
         * checker() and checkerLite() both return a Checker, so callers get the same check
         * interface from either.
         */
        public fun checker(): Checker
        public fun checkerLite(): Checker
        public fun periodicChecker(): PeriodicChecker
    }

    /**
     * A single check of the session; both overloads may throw XpointSdkException.
     */
    public interface Checker {
        /**
         * The force flag is passed on to the check; the no-argument overload takes no such flag.
         */
        @Throws(XpointSdkException::class)
        public fun check(force: Boolean): CheckResult
        @Throws(XpointSdkException::class)
        public fun check(): CheckResult
    }

    /**
     * Runs checks on a schedule; timeout(timeoutInMillis) takes milliseconds and returns the
     * checker for chaining before start.
     */
    public interface PeriodicChecker {
        public val isActive: Boolean
        public fun timeout(timeoutInMillis: Long): PeriodicChecker
        public fun resultCallback(onCheckResult: (CheckResult) -> Unit)
        public fun start(onCheckResult: (CheckResult) -> Unit)
        /**
         * This overload splits notification into a callback when a check is scheduled and one when
         * its CheckResult is ready.
         */
        public fun start(onCheckScheduled: () -> Unit, onCheckCompleted: (CheckResult) -> Unit)
        public fun stop()
        /**
         * Returns a CheckResult, not a nullable one, so it is non-null even before any check has
         * completed.
         */
        public fun lastResult(): CheckResult
    }

    /**
     * Serializable, so field names id and name form the wire format; renaming them changes encoded
     * data.
     */
    @Serializable
    public data class JurisdictionArea (
        public val id: String,
        public val name: String
    )

    /**
     * preferableArea is nullable, while candidateAreas is a list that can be empty.
     */
    @Serializable
    public data class JurisdictionAreas (
        public val preferableArea: JurisdictionArea?,
        public val candidateAreas: List<JurisdictionArea>
    )

    /**
     * Set a callback for connection status updates
     */
    public fun connectionStatusCallback(callback: (Boolean) -> Unit)

    /**
     * Add a logging callback for logs of at least [minSeverity]
     */
    public fun loggingCallback(minSeverity: Severity, callback: (String) -> Unit)
}
