/*
 * Holds the state of one location-check session: the latest check result with the time it stops
 * being fresh, activity and start flags, configuration copied from the config service, per-type
 * send timestamps and externally supplied GPS fixes. Every mutable value sits in its own atomic
 * reference. Callers read validity through lastResult and isActive, which compare timestamps from
 * currentTimeMillis and, on expiry, long sleep, idle timeout or a clock going backwards, route
 * through denyByReason. That path reports to the client-side deny listener, stores the deny
 * through updateCheckResult (which fans out to the state and result listeners) and can then call
 * stop. copyFields and copyConfigurableFields carry state from an older session into a
 * replacement.
 */
package tech.solnovia.sdk

import co.touchlab.kermit.KLogging

import java.util.LinkedHashMap

import kotlin.math.roundToInt
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource

import tech.solnovia.AtomicReference
import tech.solnovia.CasMap
import tech.solnovia.dto.CheckRequestType
import tech.solnovia.dto.GpsItem
import tech.solnovia.dto.JurisdictionArea
import tech.solnovia.dto.SystemInfo
import tech.solnovia.dto.UserKey
import tech.solnovia.freeze
import tech.solnovia.uuid

/**
 * All timestamps the session stores or compares come from currentTimeMillis, so tests can drive
 * time by passing their own clock.
 */
class Session(
    @Suppress("MemberVisibilityCanBePrivate")
    val key: SessionKey,
    val platform: String,
    val osVersion: String,
    val mobileVersion: String?,
    val serialNumber: String,
    val currentTimeMillis: () -> Long,
    @Suppress("MemberVisibilityCanBePrivate")
    val clientConfigService: ClientConfigService? = null,
    val continuesWithDelay: Duration? = null,
    private val onSessionStopped: (() -> Unit)? = null,
    private val clientSideDenyListener: ((Session, CheckResult, String) -> Unit)? = null,
) {
    init {
        // Construction fails with IllegalStateException when the key has no session id, which is
        // what the id getter's non-null assertion depends on.
        checkNotNull(key.sessionId)
    }

    val id: String
        get() = key.sessionId!!

    val clientKey: String
        get() = key.clientKey

    val userId: String
        get() = key.userId

    val clientBrand: String?
        get() = key.clientBrand

    internal val actions = Actions(currentTimeMillis)

    val webVersionRef = AtomicReference<String?>(null)
    val customDataRef = AtomicReference<String?>(null)
    private val jurisdictionAreaRef = AtomicReference<JurisdictionArea?>(null)
    private val clientConfigRef = AtomicReference<ClientConfig?>(null)

    internal val metricCollector = MetricCollector(currentTimeMillis)

    private val lastSentByDataType = CasMap<CollectedDataType, Long>()
    private val active = AtomicReference(true)
    private val started = AtomicReference(false)
    /**
     * Starts with the native prefix built from mobileVersion, platform and osVersion;
     * updateUserAgent replaces it with the web prefix plus the given agent. A null mobileVersion
     * is rendered as the text null.
     */
    private val userAgentRef = AtomicReference<String?>("xpoint-sdk-native/$mobileVersion $platform/$osVersion")
    private val additionalGpsRef = AtomicReference<Set<GpsItem>>(setOf())
    /**
     * Time of the previous active isActive call, used to detect a long gap such as device sleep.
     */
    private val prevTimestampRef = AtomicReference(currentTimeMillis())
    /**
     * Pairs the result with the millisecond time it expires; updateCheckResult sets that to now
     * plus nextCheckInterval seconds.
     */
    private val checkResultRef = AtomicReference(emptyCheckResult to currentTimeMillis())
    private val nextIntervalCheckTimeRef = AtomicReference<Long?>(null)
    private val listenerRef = AtomicReference<StateListener?>(null)
    private val resultListenerRef = AtomicReference<((CheckResult) -> Unit)?>(null)
    private val checkEventListener = AtomicReference<(() -> Unit)?>(null)
    private val startTimestampRef = AtomicReference(currentTimeMillis())
    /**
     * Chooses between the 10 s and 60 s periods returned by workPeriod; set by
     * actualizeWorkFrequency.
     */
    private val frequentModeEnabled = AtomicReference(true)
    /**
     * Idle timeout in milliseconds; null disables the idle check in isActive.
     */
    private val timeoutRef = AtomicReference<Long?>(null)
    /**
     * Only lastResult with updateAccessed moves this forward, so that is what keeps the idle
     * timeout from firing.
     */
    private val lastAccessedRef = AtomicReference(currentTimeMillis())
    private val apiHostRef = AtomicReference<String?>(null)

    val customData: String?
        get() = customDataRef.value

    val webClientVersion: String?
        get() = webVersionRef.value

    val startTimestamp: Long
        get() = startTimestampRef.value

    val environmentType: EnvironmentType
        get() = key.environmentType

    @Suppress("MemberVisibilityCanBePrivate")
    var apiHost: String
        get() = requireNotNull(apiHostRef.value) { "Session wasn't initialized by config service" }
        set(value) {
            apiHostRef.value = value
        }

    var clientConfig: ClientConfig?
        get() = clientConfigRef.value
        set(value) {
            clientConfigRef.value = value
        }

    fun updateUserAgent(userAgent: String) {
        userAgentRef.value = "xpoint-sdk-web/$mobileVersion $platform/$osVersion $userAgent"
    }
    fun updateSessionStartTimestamp(start: Long) {
        startTimestampRef.value = start
    }

    /**
     * Non-null only after the session has stopped while its stored result is ALLOWED. stop
     * notifies listeners with an empty result but leaves the stored ALLOWED result in place, so
     * this condition holds after a normal stop.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun nextIntervalCheckTime(): Long? =
        if (active.value.not() && checkResultRef.value.first.status == CheckResponseStatus.ALLOWED) {
            nextIntervalCheckTimeRef.value
        } else null

    fun nextIntervalCheckTime(value: Long?) {
        nextIntervalCheckTimeRef.value = value
    }

    fun userAgent(): String? = userAgentRef.value

    /**
     * The stored result when it is a deny, else null.
     */
    val accessDeniedState: CheckResult?
        get() = checkResultRef.value.first.takeIf { it.status == CheckResponseStatus.DENIED }

    /**
     * Two checks, in order. If more than SLEEP_TIMEOUT passed since the last active call (for
     * example 31 minutes), the session is denied by timeout and stopped. Then, if still active
     * with an idle timeout set, for example timeout 60000 and last access 70000 ms ago, it is
     * denied the same way. The flag is re-read before the second check so a session stopped by the
     * first is not denied twice.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun isActive(sendDeny: Boolean = true): Boolean {
        val now = currentTimeMillis()
        if (active.value) {
            val sleepTime = (now - prevTimestampRef.value).milliseconds
            if (sleepTime > SLEEP_TIMEOUT) {
                logger.w("Stopping session $id due to long inactivity $sleepTime")
                denyByTimeout(true, "Stopping session due to long inactivity $sleepTime", sendDeny)
            }
            prevTimestampRef.value = now
        }
        val timeout = timeoutRef.value
        val isActive = active.value
        if (isActive && timeout != null) {
            val lastAccessed = lastAccessedRef.value
            if (now - lastAccessed > timeout) {
                logger.w("Stopping session $id due to timeout expiration (timeout = $timeout, last access = $lastAccessed)")
                denyByTimeout(true, "Stopping session due to timeout expiration", sendDeny)
            }
        }
        return active.value
    }

    /**
     * Acts only while active, so repeated calls are no-ops. The result listener is cleared before
     * onSessionStopped runs, so it hears nothing further.
     */
    fun stop() {
        if (active.value) {
            logger.w("Stopping session $id")
            active.value = false
            val status = checkResultRef.value.first.status
            if (status == CheckResponseStatus.ALLOWED || status == CheckResponseStatus.WAITING) {
                notifyCheckResultChange(emptyCheckResult)
            }
            resultListenerRef.value = null
            onSessionStopped?.invoke()
        }
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun hasStarted(): Boolean {
        return started.value
    }

    /**
     * compareAndSwap returns the previous value, so only the caller that flips false to true gets
     * true; later callers get false.
     */
    fun markStarted(): Boolean {
        return !started.compareAndSwap(false, true)
    }

    fun toUserKey(): UserKey = UserKey(serialNumber, userId, clientBrand, jurisdictionAreaRef.value)
    fun toSystemInfo(): SystemInfo = SystemInfo(platform, mobileVersion, webVersionRef.value, mobileVersion)

    /**
     * Example: a stored interval of 300 seconds gives 300 + 60 + 1 = 361 seconds.
     */
    fun allowTimeout(): Duration = checkResultRef.value.first.nextCheckInterval.seconds + gracePeriod() + 1.seconds

    /**
     * Order matters. A stopped session whose stored result is ALLOWED yields the empty result, a
     * clock that is not increasing yields a time-change deny, and only then is the access time
     * updated. An allowed result past its expiry survives the grace period: stored with a 300 s
     * interval at t, it is returned at t+330 s but denied at t+360 s. With noGracePeriod it is
     * denied as soon as expiry is reached.
     */
    fun lastResult(
        stopIfDeny: Boolean,
        updateAccessed: Boolean = false,
        sendDeny: Boolean = true,
        noGracePeriod: Boolean = false
    ): CheckResult {
        if (checkResultRef.value.first.status == CheckResponseStatus.ALLOWED && !active.value) {
            return emptyCheckResult
        }
        val now = currentTimeMillis()
        if (ObservedTime.isTimeIncreasing(now).not()) {
            logger.d { "Stopping session because device time change detected" }
            return denyByTimeDecreaseReasons(stopIfDeny, sendDeny = sendDeny)
        }
        if (updateAccessed) {
            lastAccessedRef.value = now
        }
        val (result, timestamp) = checkResultRef.value
        return if ((now >= timestamp) and result.status.allowed) {
            val graceTimestamp = timestamp.milliseconds + gracePeriod()
            if (noGracePeriod or (now.milliseconds >= graceTimestamp)) {
                logger.d("Session timeout due to expiration of stored result")
                denyByTimeout(stopIfDeny, "Session timeout due to expiration of stored result", sendDeny)
            } else {
                logger.d { "Stopping session IGNORED because of grace period" }
                result
            }
        } else result
    }

    /**
     * Copies the shared generic deny with a fresh request id by default.
     */
    internal fun denyByGenericReason(
        stopIfDeny: Boolean,
        requestID: String? = uuid(),
        reason: String = "unknown",
        sendDeny: Boolean = true
    ): CheckResult {
        return denyByReason(
            stopIfDeny = stopIfDeny,
            checkResult = DENIED_BY_GENERIC_REASON.copy(requestID = requestID),
            reason = reason,
            sendDeny = sendDeny
        )
    }

    /**
     * Uses the shared timeout deny as is, without a per-call request id.
     */
    internal fun denyByTimeout(stopIfDeny: Boolean, reason: String = "unknown", sendDeny: Boolean = true): CheckResult {
        return denyByReason(stopIfDeny, DENIED_BY_TIMEOUT, reason, sendDeny)
    }

    internal fun denyByTimeDecreaseReasons(
        stopIfDeny: Boolean,
        requestID: String = uuid(),
        sendDeny: Boolean = true
    ): CheckResult {
        return denyByReason(
            stopIfDeny = stopIfDeny,
            checkResult = DENIED_BY_TIME_CHANGE.copy(requestID = requestID),
            reason = "Time decreasing",
            sendDeny = sendDeny
        )
    }

    /**
     * The deny listener fires before storing, and the result is stored before stop. As a result
     * stop sees DENIED and does not override listeners with the empty result.
     */
    private fun denyByReason(
        stopIfDeny: Boolean,
        checkResult: CheckResult,
        reason: String = "unknown",
        sendDeny: Boolean = true
    ): CheckResult {
        if (sendDeny) {
            clientSideDenyListener?.invoke(this, checkResult, reason)
        }
        updateCheckResult(checkResult)
        if (stopIfDeny) {
            stop()
        }
        return checkResult
    }

    fun updateCheckResult(result: CheckResult) {
        checkResultRef.value = result to (currentTimeMillis() + result.nextCheckInterval.seconds.inWholeMilliseconds)
        notifyCheckResultChange(result)
    }

    /**
     * The state listener gets the raw result first, then the optional result listener, then a
     * coarse SDK state and a progress text. Statuses other than ALLOWED and DENIED produce only
     * the first two callbacks.
     */
    fun notifyCheckResultChange(result: CheckResult) {
        listenerRef.value?.onCheckResultUpdate(key, result)
        resultListenerRef.value?.invoke(result)
        if (result.status == CheckResponseStatus.ALLOWED) {
            listenerRef.value?.onSdkStateUpdate(SdkState.ALLOWED)
        } else if (result.status == CheckResponseStatus.DENIED) {
            listenerRef.value?.onSdkStateUpdate(SdkState.DENIED)
        }
        when (result.status) {
            CheckResponseStatus.ALLOWED -> updateProgress("Verification Complete")
            // Error descriptions are joined one per line; a deny with null errors sends an empty
            // string.
            CheckResponseStatus.DENIED -> updateProgress(result.errors?.joinToString("\n") { it.description } ?: "")
            else -> {}
        }
    }

    fun updateProgress(progress: String) {
        // The first element of the pair is always empty; only the progress text varies.
        listenerRef.value?.onInfoUpdate("" to progress)
    }

    fun updateResultListener(onCheckResult: ((CheckResult) -> Unit)?) {
        resultListenerRef.value = onCheckResult
    }

    /**
     * Only the first listener set is kept; later calls leave it unchanged.
     */
    fun updateListener(listener: StateListener) {
        listenerRef.compareAndSwap(null, listener)
    }

    /**
     * Exceptions from the listener are swallowed by runCatching, and the time it took is logged
     * either way.
     */
    fun sendCheckEvent() {
        val listener = checkEventListener.value
        if (listener != null) {
            val started = TimeSource.Monotonic.markNow()
            runCatching(listener)
            logger.d { "Before check took ${started.elapsedNow().inWholeMilliseconds}ms" }
        }
    }

    fun setCheckEventListener(listener: () -> Unit) {
        checkEventListener.value = listener
    }

    fun additionalGps(
        latitude: Double,
        longitude: Double,
        accuracy: Double,
        timestamp: Long
    ) {
        // Coordinates are stored as integer millionths of a degree: latitude 40.7128 becomes
        // 40712800.
        val item = GpsItem(
            adId = "",
            latitude = (latitude * 1_000_000).roundToInt(),
            longitude = (longitude * 1_000_000).roundToInt(),
            accuracy = accuracy.toFloat(),
            source = "external",
            timestamp = timestamp,
        )
        // A set is kept, so an identical fix added twice is stored once.
        additionalGpsRef.value = (additionalGpsRef.value + item).freeze()
    }

    /**
     * Drains the collected fixes by swapping in an empty set, retrying until the swap replaces the
     * set that was read, and returns what was removed.
     */
    fun additionalGps(): Set<GpsItem> {
        var value = additionalGpsRef.value
        while (value != additionalGpsRef.compareAndSwap(value, setOf())) {
            value = additionalGpsRef.value
        }
        return value
    }

    fun copyConfigurableFields(from: Session) {
        apiHostRef.value = from.apiHostRef.value
        clientConfigRef.value = from.clientConfigRef.value
        customDataRef.value = from.customData
        jurisdictionAreaRef.value = from.jurisdictionAreaRef.value
        timeoutRef.value = from.timeoutRef.value
        userAgentRef.value = from.userAgent()
        webVersionRef.value = from.webClientVersion
    }

    /**
     * APP timestamps are dropped, so lastSent returns 0 for APP and appSendNeeded reports true for
     * the new session. Result, frequency and start time are taken only when the old session held a
     * next interval check time.
     */
    fun copyFields(oldSession: Session) {
        lastSentByDataType.update { _ ->
            oldSession.lastSentByDataType.snapshot().filterTo(LinkedHashMap()) {
                it.key != CollectedDataType.APP
            }
        }
        copyConfigurableFields(oldSession)
        if (oldSession.nextIntervalCheckTimeRef.value != null) {
            nextIntervalCheckTimeRef.value = oldSession.nextIntervalCheckTimeRef.value
            checkResultRef.value = oldSession.checkResultRef.value
            frequentModeEnabled.value = oldSession.frequentModeEnabled.value
            startTimestampRef.value = oldSession.startTimestampRef.value
        }
    }

    /**
     * Example: an interval of 120 keeps the 10 s period; 300 meets the 240 limit and switches to
     * 60 s.
     */
    fun actualizeWorkFrequency(nextCheckInterval: Int) {
        frequentModeEnabled.value = nextCheckInterval < CHECK_DELAY_LIMIT
    }

    fun workPeriod() = (if (frequentModeEnabled.value) 10 else 60).seconds

    fun gracePeriod(): Duration = 60.seconds

    /**
     * A type never recorded reads as 0.
     */
    fun lastSent(type: CollectedDataType): Long = lastSentByDataType.snapshot()[type] ?: 0L

    fun lastSent(type: CollectedDataType, value: Long) {
        lastSentByDataType.set(type, value)
    }

    /**
     * True when the recorded APP time is earlier than now, so a stored future time defers the next
     * app send.
     */
    fun appSendNeeded(): Boolean = lastSent(CollectedDataType.APP) < currentTimeMillis()

    val originalKey: String
        get() = environmentType.prefix + clientKey

    fun setTimeout(timeoutInMillis: Long) {
        timeoutRef.value = timeoutInMillis
    }

    fun jurisdictionArea(): JurisdictionArea? = jurisdictionAreaRef.value

    /**
     * An equal area is ignored. Before start it is simply stored. After start it is stored only if
     * the session is no longer active, in which case the next interval time and all send
     * timestamps are reset so data is collected again. isActive is called with sendDeny false so
     * this check reports no deny.
     */
    fun jurisdictionArea(newJA: JurisdictionArea?) {
        if (jurisdictionAreaRef.value == newJA) {
            logger.i("Jurisdiction area change ignored since the session already have same JA")
        } else if (hasStarted()) {
            if (isActive(false)) {
                logger.w("Jurisdiction area change ignored since the session is in progress")
            } else {
                jurisdictionAreaRef.value = newJA
                nextIntervalCheckTimeRef.value = null
                lastSentByDataType.update { emptyMap() }
            }
        } else {
            jurisdictionAreaRef.value = newJA
        }
    }

    companion object : KLogging() {
        private const val CHECK_DELAY_LIMIT = 240L

        @Suppress("MemberVisibilityCanBePrivate")
        val SLEEP_TIMEOUT = 30.minutes

        /**
         * Shared deny templates; the generic and time-change ones get a fresh request id per use
         * through copy.
         */
        internal val DENIED_BY_GENERIC_REASON = deniedResult(
            CheckResponseError(
                code = 4000,
                description = "We cannot verify that you're within a permitted area. \n" +
                        "To help us verify your location make sure your Location Services is turned on and that multiple WiFi connections are within range of your device. \n" +
                        "Please, address items above then try again."
            )
        )
        internal val DENIED_BY_TIMEOUT = deniedResult(
            CheckResponseError(
                code = 5010,
                description = "There is no longer a valid wagering session. Please refresh or try again to continue.",
            )
        )

        internal val DENIED_BY_TIME_CHANGE = deniedResult(
            CheckResponseError(
                code = 3006,
                description = "We have detected that the device time has been modified. Please correct the time on your device to match your time zone, then try again.",
            )
        )

        /**
         * Builds a DENIED result holding the single given error with request type FORCE.
         */
        private fun deniedResult(error: CheckResponseError) =
            CheckResult(null, CheckResponseStatus.DENIED, listOf(error), 0, CheckRequestType.FORCE, null)
    }
}
