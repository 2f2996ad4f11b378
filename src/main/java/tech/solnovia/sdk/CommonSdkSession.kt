/*
 * Exposes the per-session API for one session key by forwarding each call to the live session that
 * `sdk.sessionManager` returns for that key. The key is looked up again on every access rather
 * than held as a session object. The periodic checker's `start` handles three cases. A session
 * that is already running only gets a new result listener. A session with a pending continuation
 * delay is resumed through the action scheduler. A fresh session gets a waiting result first, then
 * client configuration and an API host are loaded in a coroutine, and only after that is it handed
 * to the scheduler and executor.
 */
package tech.solnovia.sdk

import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.launch
import tech.solnovia.dto.JurisdictionArea
import tech.solnovia.freeze

internal class CommonSdkSession(
    private val key: SessionKey,
    private val sdk: CommonSdk,
) : XpointSdkExtendedApi.Session {

    /**
     * Only the first error's code is checked against `CommonSdk.AREA_RELATED_ERROR_CODES`; any
     * later errors are ignored.
     */
    internal val CheckResult.hasAreaRelatedDeny: Boolean
        get() = errors?.firstOrNull()?.code in CommonSdk.AREA_RELATED_ERROR_CODES

    var liteKey: SessionKey = key

    /**
     * Resolved through `createOrGet` on each read, so every accessor below reaches whatever
     * session the manager currently holds for `key`.
     */
    internal val sessionState: Session
        get() = sdk.sessionManager.createOrGet(key)

    override fun checker(): XpointSdkApi.Checker = SessionChecker(sdk, key).freeze()

    override fun checkerLite(): CheckerLite = CheckerLite(sdk, this, key).freeze()

    override fun periodicChecker() = object : XpointSdkApi.PeriodicChecker {

        override fun start(onCheckResult: (CheckResult) -> Unit) {
            // Declared outside the `try` so the outer `catch` can still deny a session that was
            // obtained before the failure.
            var session: Session? = null
            try {
                // The timestamp is taken before the session lookup, and it becomes the session
                // start time only on the fresh-start path.
                val timestamp = sdk.services.currentTimeMillis()
                val (s, isInitiated) = sdk.sessionManager.createOrGetForStarting(key, startNeeded = true)
                val isProd = s.key.environmentType == EnvironmentType.PROD
                session = s
                // An already running session keeps its schedule, and only the caller's result
                // callback is swapped in.
                if (isInitiated) {
                    CommonSdk.logger.d("-->> wageringStart ignored for active session")
                    s.updateResultListener(onCheckResult)
                    return
                }

                // A session carrying a continuation delay resumes instead of restarting; the delay
                // is truncated to whole seconds, so 90.7 s becomes 90.
                s.continuesWithDelay?.let { initialDelay ->
                    CommonSdk.logger.d(
                        if (isProd) "-->> wageringStart continuation ${s.key.sessionId}"
                        else "-->> wageringStart continuation ${s.key}"
                    )
                    s.updateResultListener(onCheckResult)
                    s.updateListener(sdk.listener)
                    // The executor is launched and the last result is re-published only when the
                    // scheduler accepts the continuation.
                    if (sdk.actionScheduler.continueWagering(s, initialDelay.inWholeSeconds.toInt())) {
                        sdk.actionExecutor.launch(s)
                        s.notifyCheckResultChange(s.lastResult(true))
                    }
                    return
                }

                CommonSdk.logger.d(
                    if (isProd) "-->> wageringStart ${s.key.sessionId}"
                    else "-->> wageringStart ${s.key}"
                )
                // Called before any session state changes, so a failure here goes straight to the
                // outer `catch` with the session untouched.
                sdk.checkIfInitiated()
                s.updateListener(sdk.listener)
                // The placeholder result is set before the asynchronous config load, so callers
                // see a waiting state until the first real check.
                s.updateCheckResult(waitingEmptyCheckResult)
                s.updateResultListener(onCheckResult)
                s.updateSessionStartTimestamp(timestamp)
                sdk.apiInteractionScope.launch {
                    val success = try {
                        val clientConfig = sdk.clientConfigService.getClientConfig(
                            clientKey = s.clientKey,
                            routingServiceUrl = s.environmentType.routingServiceURL,
                            environmentType = s.environmentType,
                            metricCollector = s.metricCollector,
                        )
                        s.clientConfig = clientConfig
                        val jurisdictionAreaId = s.jurisdictionArea()?.id
                        // Host selection depends on the session's jurisdiction area, so the area
                        // must be set before `start` to influence routing.
                        s.apiHost = clientConfig.selectApiForJA(
                            jaId = jurisdictionAreaId,
                            validationTimeout = 30.seconds,
                        )
                        sdk.actionScheduler.wageringStart(s).also {
                            if (it) {
                                sdk.actionExecutor.launch(s)
                            }
                        }
                    } catch (e: Exception) {
                        CommonSdk.logger.e("Session start failed for ${sessionState.key}", e)
                        false
                    }

                    // Before denying, the session is looked up again by key; if it is by then
                    // started and active, it is left alone.
                    if (success) return@launch
                    val session = sdk.sessionManager.createOrGet(s.key)
                    if (session.hasStarted() && session.isActive()) return@launch
                    s.denyByGenericReason(true, reason = "Session start failed - internal error")
                }
            } catch (e: Exception) {
                val message = "Session start failed for ${sessionState.key} just after request"
                CommonSdk.logger.e(message, e)

                // A deny here passes `false` as the first argument, where the coroutine failure
                // path passes `true`.
                if ((session == null) || session.denyByGenericReason(false, reason = message) == null) {
                    CommonSdk.logger.e("Client Side Deny: no session")
                }
            }
        }

        override fun resultCallback(onCheckResult: (CheckResult) -> Unit) {
            sdk.sessionManager.createOrGet(key).updateResultListener(onCheckResult)
        }

        override fun start(onCheckScheduled: () -> Unit, onCheckCompleted: (CheckResult) -> Unit) {
            // The scheduled-check listener is registered only after `start` has returned.
            start(onCheckCompleted)
            sessionState.setCheckEventListener(onCheckScheduled)
        }

        override fun stop() {
            sessionState.stop()
        }

        override val isActive: Boolean
            get() = sessionState.hasStarted() && sessionState.isActive()

        override fun lastResult(): CheckResult = sessionState.lastResult(stopIfDeny = true, updateAccessed = true)

        // Returns the same checker so calls can be chained.
        override fun timeout(timeoutInMillis: Long) = this.also {
            sessionState.setTimeout(timeoutInMillis)
        }
    }.freeze()

    override fun deleteSession() {
        sdk.sessionManager.deleteSession(sessionState)
    }

    override fun additionalGps(latitude: Double, longitude: Double, accuracy: Double, timestamp: Long) {
        sessionState.additionalGps(latitude, longitude, accuracy, timestamp)
    }

    /**
     * Recombines the environment type and the plain client key into a single raw key string.
     */
    override fun clientKey(): String = sessionState.environmentType.composeRawKey(clientKey = sessionState.clientKey)

    override fun userId(): String = sessionState.userId

    override fun sessionId(): String = sessionState.id

    override fun clientBrand(): String? = sessionState.clientBrand

    override fun customData(): String? = sessionState.customData

    override fun customData(customData: String?) = apply { sessionState.customDataRef.value = customData }

    override fun jurisdictionArea(): XpointSdkApi.JurisdictionArea? =
            sessionState.jurisdictionArea()?.let { staticDto ->
                XpointSdkApi.JurisdictionArea(staticDto.id, staticDto.name)
            }

    /**
     * A `null` area is passed through as `null`; otherwise the id and name are copied into the
     * internal DTO.
     */
    override fun jurisdictionArea(area: XpointSdkApi.JurisdictionArea?) = apply {
        sessionState.jurisdictionArea(
            area?.let { apiDto ->
                JurisdictionArea(apiDto.id, apiDto.name)
            }
        )
    }

    /**
     * A `null` user agent is stored as an empty string.
     */
    override fun userAgent(userAgent: String?) = apply { sessionState.updateUserAgent(userAgent.orEmpty()) }

    override fun webVersion(webVersion: String?) = apply { sessionState.webVersionRef.value = webVersion }
}
