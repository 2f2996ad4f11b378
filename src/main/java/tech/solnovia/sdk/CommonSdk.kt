/*
 * Builds the SDK's working parts (client config service, pinger, session manager, sender, checker
 * and action scheduler) from one CommonSdkServices and one single-thread API coroutine context,
 * and exposes them through two APIs. The deprecated API works on an implicit session whose key
 * comes from mutable client, user, brand and environment references. The newer API hands out
 * CommonSdkSession handles built from a SessionKey and tracks a default session. Blocking public
 * calls go through doApiCall, which runs suspend work on the API thread and rethrows failures as
 * XpointSdkException. Jurisdiction and game-type lookups are cached with JURISDICTION_CACHE_TIME
 * expiry. A debounced network callback, registered during construction, re-pings sessions and
 * resubmits client-side denies when connectivity returns.
 */
package tech.solnovia.sdk

import co.touchlab.kermit.KLogging
import co.touchlab.kermit.KotlinLogging
import co.touchlab.kermit.LogWriter
import co.touchlab.kermit.Severity
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.measureTimedValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.Channel.Factory.UNLIMITED
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.runBlocking
import tech.solnovia.AtomicReference
import tech.solnovia.CasMap
import tech.solnovia.getCurrentTimestamp
import tech.solnovia.dateServices
import tech.solnovia.debounce
import tech.solnovia.dto.ClientInfo
import tech.solnovia.dto.GameTypesRequest
import tech.solnovia.dto.JurisdictionArea
import tech.solnovia.dto.JurisdictionAreaDictionaryRequest
import tech.solnovia.dto.MetricRequest
import tech.solnovia.dto.SystemInfo
import tech.solnovia.dto.toAuxMetricsRequest
import tech.solnovia.dto.toLegacyMetricsRequest
import tech.solnovia.freeze
import tech.solnovia.getOrPutExpiring
import tech.solnovia.uuid
import unnamed.LogSubmitter
import unnamed.appVersionFull

abstract class CommonSdk(
  internal val services: CommonSdkServices
) : XpointSdkExtendedApi {

    /**
     * Client key without its environment part, as split by EnvironmentType.splitRawKey. Read by
     * the deprecated API and reset to null on logout; several calls fall back to "def" when it is
     * null.
     */
    internal val clientReference = AtomicReference<String?>(null)
    private val clientBrandReference = AtomicReference<String?>(null)
    internal val userIdReference = AtomicReference<String?>(null)
    internal val customDataReference = AtomicReference<String?>(null)
    /**
     * Starts as PROD and is set from the raw client key in updateClientKey. logout puts it back to
     * PROD.
     */
    internal val environmentTypeReference = AtomicReference<EnvironmentType>(EnvironmentType.PROD)
    internal val environment = services.environment

    internal val xpointApi = services.xpointApi

    /**
     * One dedicated thread plus a SupervisorJob, so API work runs one piece at a time and a
     * failing child coroutine does not cancel its siblings. doApiCall and host block the caller
     * until work on this thread is done.
     */
    internal val apiInteractionContext = newSingleThreadContext("XpointApi") + SupervisorJob()

    internal val apiInteractionScope = kotlinx.coroutines.CoroutineScope(apiInteractionContext)

    internal val listener = FlowBasedStateListener()
    internal val state = State(listener)

    private val serverTimeEstimator = ServerTimeEstimator()
    /**
     * Gets the same serverTimeEstimator that the sender's SenderTimeCallback wraps below, so both
     * work from one estimate.
     */
    private val pinger = Pinger(state, xpointApi, environment, serverTimeEstimator, services.currentTimeMillis, apiInteractionContext)
    /**
     * An injected clientConfigService takes precedence; otherwise a default one is built over the
     * same state, API, context and pinger.
     */
    internal val clientConfigService = services.clientConfigService ?: ClientConfigServiceImpl(state, xpointApi, apiInteractionContext, pinger, services.currentTimeMillis)

    private val clientSideDenySender = ClientSideDenySender(xpointApi)

    /**
     * The trailing lambda turns a session result into a local deny with asLocalDeny. When that
     * returns null, nothing is sent.
     */
    internal val sessionManager = SessionManager(
      environment.platform,
      appVersionFull,
      environment.osVersion(),
      SessionManagerEnvironmentCallback(environment),
      services.currentTimeMillis,
      clientConfigService,
      SessionManagerSdkCallback(this)
    ) { session, result, reason ->
        result.asLocalDeny(environment, session, reason)?.also {
            // Queued with the deny sender. The deny sender is also flushed with no argument at
            // start-up and when the network comes back.
            clientSideDenySender.submit(it)
        }
    }


    internal val sender = Sender(xpointApi, environment, services.currentTimeMillis, SenderTimeCallback(serverTimeEstimator), apiInteractionContext)

    /**
     * UNLIMITED capacity means the checker's sends never suspend. Queued requests wait until
     * sendMetrics drains them.
     */
    private val metricChannel = Channel<MetricRequest>(capacity = UNLIMITED).freeze()

    /**
     * The final lambda gives the checker the last measured suitableJurisdictionArea duration for a
     * (clientKey, brand) pair, or null if none was measured. The map is read only when the lambda
     * runs, so it can be declared further down.
     */
    internal val checker = Checker(
        xpointApi = xpointApi,
        environment = environment,
        metricChannel = metricChannel,
        currentTimeMillis = services.currentTimeMillis,
        delayWrapper = services.delayWrapper,
        apiInteractionContext = apiInteractionContext
    ) { clientKey, brand -> suitableAreasDurationHash[clientKey to brand] }

    /**
     * Open so a subclass can supply its own executor.
     */
    internal open val actionExecutor: ActionExecutor = ActionExecutorImpl(services.currentTimeMillis)

    internal val actionScheduler = ActionScheduler(
        environment = environment,
        sender = sender,
        checker = checker,
        pinger = pinger,
        pingCallback = ActionSchedulerPingCallback(this),
        sendCallback = ActionSchedulerSendCallback(this),
        currentTimestamp = services.currentTimeMillis
    )

    /**
     * Starts as true. Only networkChangeTask changes it, and that runs only after
     * enableConnectionStatusFlow has been called.
     */
    val connectivityStatusFlow = MutableStateFlow(true)

    /**
     * These flows, like checkResultFlow, checkResultPairFlow and infoFlow below, are read-only
     * views of the same FlowBasedStateListener that `state` updates.
     */
    val sdkStateFlow: StateFlow<SdkState>
        get() = listener.sdkStateFlow

    val checkResultFlow: StateFlow<CheckResult>
        get() = listener.checkResultFlow

    val checkResultPairFlow: StateFlow<Pair<SessionKey, CheckResult>>
        get() = listener.checkResultPairFlow

    val infoFlow: StateFlow<Pair<String, String>>
        get() = listener.infoFlow

    /**
     * Id of the session started by wageringStart. wageringEnd and logout clear it; implicitSession
     * resolves it through sessionManager on every use.
     */
    private val implicitSessionId = AtomicReference<String?>(null)
    /**
     * Key of the session last made default through defaultSession or defaultSessionWithId. A fresh
     * handle is built from it on each read.
     */
    private val defaultSessionKeyRef = AtomicReference<SessionKey?>(null)

    /**
     * A non-null value means the network watch is running. Invoking it stops the watch, and
     * clearing it lets the listener be registered again.
     */
    private val stopNetworkWatchCallback = AtomicReference<(() -> Unit)?>(null)

    private val connectionStatusFlowEnabled = AtomicReference(false)

    /**
     * Each cache entry stores a value with a Long used by getOrPutExpiring. Keys are the raw
     * client key or strings built by keyOf.
     */
    private val availableAreasCache = CasMap.forCache<Any, Pair<List<XpointSdkApi.JurisdictionArea>, Long>>()
    private val suitableAreasCache = CasMap.forCache<Any, Pair<XpointSdkApi.JurisdictionAreas?, Long>>()
    /**
     * Elapsed time of the latest suitableJurisdictionArea call for each (clientKey, clientBrand).
     * Cache hits are included.
     */
    internal val suitableAreasDurationHash = HashMap<Pair<String, String?>, Duration>()
    private val gameTypesCache = CasMap.forCache<Any, Pair<List<GameType>, Long>>()

    /**
     * The handler is wrapped in debounce with a 3-second window.
     */
    private val onNetworkChange = debounce(3.seconds) { isOnline: Boolean ->
        logger.d { "Network Watch: configuration change detected" }
        // The connectivity flow and a forced ping run in a separate coroutine, and only when the
        // host app has opted in through enableConnectionStatusFlow.
        if (connectionStatusFlowEnabled.value) {
            GlobalScope.launch {
                networkChangeTask(isOnline)
            }
        }
        // When back online, pending client-side denies are flushed and every active session gets
        // an immediate ping action, whether or not the status flow is enabled.
        if (isOnline) {
            clientSideDenySender.submit()
            sessionManager.activeSessions().forEach {
                actionScheduler.addSendPingAction(it, now = true)
            }
        }
    }

    init {
        // Native user agent. updateUserAgent later replaces it with a web prefix plus the caller's
        // agent.
        xpointApi.setUserAgent("xpoint-sdk-native/$appVersionFull ${environment.platform}/${environment.osVersion()}")
        logger.d { "-->> new sdk instance" }
        logger.d { "Current timestamp: ${getCurrentTimestamp()} ${dateServices.currentTimezone}" }
        // Network watching starts during construction. If registration fails, checkIfInitiated
        // tries again.
        startNetworkAvailabilityListener()
        clientSideDenySender.submit()
    }

    /**
     * Declared after the init block, so it is not yet initialized while init runs and must not be
     * used there.
     */
    internal val logSubmitter = LogSubmitter(xpointApi, deviceId(), environment.platform)

    internal fun startNetworkAvailabilityListener() {
        // Guard that makes repeated calls harmless while a watch is active.
        if (stopNetworkWatchCallback.value != null) return
        environment.setNetworkAvailabilityCallback(onNetworkChange).onSuccess {
            stopNetworkWatchCallback.value = it
            logger.d { "Network Watch: started" }
        }.onFailure {
            logger.d { "Network Watch: failed to start" }
        }
    }

    override fun initializeLogSender() {
        logSubmitter.enableSubmission()
    }

    internal fun setAdditionalListener(stateListener: StateListener) = listener.setAdditionalListener(stateListener)

    /**
     * Records the new connectivity value and, when online, forces a ping. The "changed" log
     * compares against the value the flow held before this call.
     */
    private suspend fun networkChangeTask(isOnline: Boolean) {
        val prevStatus = connectivityStatusFlow.value
        connectivityStatusFlow.value = isOnline
        // `all` is true for an empty list. With no active sessions, no ping is sent, just as when
        // every session is in a deny state.
        val allSessionsInDenyState = sessionManager.activeSessions().all { it.accessDeniedState != null }
        if (isOnline && !allSessionsInDenyState ) {
            pinger.ping(true)
        }
        if (prevStatus != isOnline) {
            logger.d { "Network Watch: connection status changed to $isOnline" }
        } else {
            logger.d { "Network Watch: connection status not changed: $isOnline" }
        }
    }

    override fun enableConnectionStatusFlow() {
        connectionStatusFlowEnabled.value = true
    }

    @Deprecated("Work with sdk with methods from XpointSdkApi")
    open fun start(onDone: () -> Unit, onFail: (String) -> Unit) {
        this.freeze()
        try {

            // Measures only the synchronous part. The launched coroutine is not awaited, so the
            // logged duration leaves out environment.init and the key check.
            val initDuration = measureTimedValue {
                logger.d { "-->> init" }
                val client = clientReference.value
                // The state moves to LOGGED_CONNECTING only when both a user id and a client key
                // are already set.
                if (userIdReference.value != null && client != null) {
                    state.update(SdkState.LOGGED_CONNECTING)
                }
                GlobalScope.launch {
                    try {
                        // A failing environment.init is logged and swallowed, so the client key
                        // check still runs.
                        environment.init()
                    } catch (e : Throwable) {
                        logger.e("Environment initialization failed", e)
                    }
                    // With no client key set, "def" is checked, using the current environment
                    // type's routing URL.
                    clientConfigService.isClientKeyValid(client ?: "def", environmentTypeReference.value.routingServiceURL, environmentTypeReference.value)
                }
            }

            logger.d { "Done checker initialization in ${initDuration.duration.inWholeSeconds} seconds" }

            onDone()

        } catch (e: Throwable) {
            logger.e(e) { "Error on start" }
            // Failures thrown synchronously are reported as a message string. Errors inside the
            // launched coroutine never reach onFail.
            onFail(e.message.toString())
        }
    }

    @Deprecated("Work with sdk with methods from XpointSdkApi")
    protected fun runAsync(block: suspend CoroutineScope.() -> Unit) {
        apiInteractionScope.launch { block() }
    }

    @Deprecated("Work with sdk with methods from XpointSdkApi")
    open fun login(userId: String, client: String? = null, customData: String? = null) {
        wrapExceptionIfNeeded { CommonSdkLoginAction(userId, client, this, customData)() }
    }

    @Deprecated("Work with sdk with methods from XpointSdkApi")
    fun logout() {
        logger.d { "-->> logout" }
        userIdReference.value = null
        customDataReference.value = null
        clientReference.value = null
        clientBrandReference.value = null
        logSubmitter.clientKey = "def"
        logSubmitter.clientBrand = null
        logSubmitter.userName = null
        environmentTypeReference.value = EnvironmentType.PROD
        dropImplicitSession()
        state.update(SdkState.SLEEP_CONNECTED)
    }

    @Deprecated("Work with sdk with methods from XpointSdkApi")
    fun reconnect() {
        if (state.sdkState.isConnectionError) {
            GlobalScope.launch {
                clientConfigService.isClientKeyValid(clientReference.value ?: "def", environmentTypeReference.value.routingServiceURL, environmentTypeReference.value, true)
            }
        }
    }

    /**
     * Returns at once. The launched coroutine keeps receiving while the channel reports items and
     * sends each one with the given session. Requests queued after it sees the channel empty wait
     * for the next call.
     */
    internal suspend fun sendMetrics(session: Session) {
        apiInteractionScope.launch {
            while (!metricChannel.isEmpty) {
                val request = metricChannel.receive()
                submitMetricRequest(request, session)
            }
        }
    }

     /**
      * One request can map to a legacy request, an aux request, both or neither. Each send's
      * failure is logged and swallowed separately, so a failed legacy send does not block the aux
      * send.
      */
     internal suspend fun submitMetricRequest(request: MetricRequest, session: Session) {
        val legacyRequest = request.toLegacyMetricsRequest()
        if (legacyRequest != null) {
            val result = runCatching { xpointApi.metrics(session, legacyRequest) }
            if (result.exceptionOrNull() != null) {
                logger.d(result.exceptionOrNull()!!) { "Error sending legacy metrics" }
            }
        }
        val auxRequest = request.toAuxMetricsRequest()
        if (auxRequest != null) {
            val result = runCatching { xpointApi.sendAuxMetrics(session, auxRequest) }
            if (result.exceptionOrNull() != null) {
                logger.d(result.exceptionOrNull()!!) { "Error sending aux metrics" }
            }
        }
    }

    @Deprecated("Work with sdk with methods from XpointSdkApi")
    fun wageringStart(
        onDone: (() -> Unit)? = null,
        onException: ((Exception) -> Unit)? = null,
        externalSessionId: String? = null,
        webClientVersion: String? = null
    ) {
        wrapExceptionIfNeeded {
            try {
                val sessionKey = sessionKeyForImplicitSession(externalSessionId)
                val session = sessionObject(sessionKey)

                session
                  .webVersion(webClientVersion)
                  .customData(customDataReference.value)
                  .periodicChecker().start(wageringStartCallback)

                // The session id is stored only after the checker has started, so a failed start
                // leaves any earlier implicit session id in place.
                implicitSessionId.value = session.sessionId()
                onDone?.invoke()
            } catch (e: Exception) {
                onException?.invoke(e)
            }
        }
    }

    /**
     * Keeps the SDK state in step with the implicit session's check results.
     */
    private val wageringStartCallback: (CheckResult) -> Unit = { result ->
        logger.d { "Wagering check result: ${result.status}" }
        when (result.status) {
            CheckResponseStatus.WAITING -> state.update(SdkState.CHECKING)
            CheckResponseStatus.ALLOWED -> state.update(SdkState.ALLOWED)
            CheckResponseStatus.DENIED -> state.update(SdkState.DENIED)
            // IDLE results leave the SDK state unchanged.
            CheckResponseStatus.IDLE -> {}
        }
    }

    /**
     * Null when no implicit session was started or sessionManager no longer knows its id.
     */
    private fun implicitSession(): Session? = implicitSessionId.value?.let {
        sessionManager.getBy(it)
    }

    internal fun dropImplicitSession() {
        implicitSession()?.stop()
        implicitSessionId.value = null
    }

    /**
     * Fails fast with RuntimeException when the client key is null or empty, and with
     * UserIdNotSpecifiedException when the user id is. An empty brand becomes null, so "" and null
     * give equal keys.
     */
    private fun sessionKeyForImplicitSession(externalSessionId: String? = null): SessionKey {
        val client = clientReference.value
        if (client.isNullOrEmpty()) {
            throw RuntimeException("Client key should be specified")
        }
        val userId = userIdReference.value
        if (userId.isNullOrEmpty()) {
            throw UserIdNotSpecifiedException()
        }
        val clientBrand = clientBrandReference.value?.ifEmpty { null }
        val environmentType = environmentTypeReference.value
        return SessionKey(client, userId, externalSessionId, clientBrand, environmentType)
    }


    @Deprecated("Work with sdk with methods from XpointSdkApi")
    open fun checkResultWithJWT(): Pair<CheckResult?, String?> {
        val checkResult = checkResult()
        return (checkResult to checkResult.jwt).freeze()
    }

    @Deprecated("Work with sdk with methods from XpointSdkApi")
    open fun wageringEnd(
        onDone: (() -> Unit)? = null,
        onException: ((Exception) -> Unit)? = null
    ): Unit? {
        return wrapExceptionIfNeeded {
            try {
                logger.d { "-->> wageringEnd" }
                implicitSession()?.let {
                    it.stop()
                    state.update(SdkState.LOGGED_CONNECTED)
                }
                implicitSessionId.value = null
                onDone?.invoke()
            } catch (e: Exception) {
                onException?.invoke(e)
            }
        }
    }

    @Deprecated("Work with sdk with methods from XpointSdkApi")
    fun setExternalGps(latitude: Double, longitude: Double, accuracy: Double, timestamp: Long): Unit? {
        return implicitSession()?.additionalGps(latitude, longitude, accuracy, timestamp)
    }

    @Deprecated("Work with sdk with methods from XpointSdkApi")
    fun liteCheck(): CheckResult {
        return liteCheck(force = false)
    }

    @Deprecated("Work with sdk with methods from XpointSdkApi")
    fun liteCheck(force: Boolean): CheckResult = runBlocking {
        val key = sessionKeyForImplicitSession()
        val (session, _) = sessionManager.createOrGetForStarting(sessionKey = key, startNeeded = false)
        session.customDataRef.value = customDataReference.value
        session.updateListener(listener)
        sessionObject(key)
          .checkerLite().check(force)
    }

    internal open fun checkIfInitiated() {
        // On each schedule tick, a session gets an immediate send-info action unless its next
        // interval check is at least send-max-interval seconds away. With the feature at 60 (60000
        // ms), a check due in 30000 ms is scheduled and one due in 90000 ms is skipped. A missing
        // feature or next time always schedules.
        environment.setScheduleSendCallback {
            sessionManager.activeSessions().forEach { session ->
                val maxInterval = session.clientConfig?.getIntFeature("send-max-interval")
                val nextIntervalCheckTime = session.nextIntervalCheckTime()
                val scheduleAction =
                    nextIntervalCheckTime == null || maxInterval == null ||
                    nextIntervalCheckTime - services.currentTimeMillis() <
                    maxInterval.seconds.inWholeMilliseconds
                if (scheduleAction) {
                    actionScheduler.addSendInfoActionNow(session)
                }
            }
        }
        environment.checkIfInitiated()
        // Retries network watch registration in case it failed during construction or was stopped
        // by stop().
        startNetworkAvailabilityListener()
    }

    @Deprecated("Work with sdk with methods from XpointSdkApi")
    fun checkResult(): CheckResult {
        // Passes true to lastResult. With no implicit session it returns emptyCheckResult.
        return implicitSession()?.lastResult(true) ?: emptyCheckResult
    }

    @Deprecated("Work with sdk with methods from XpointSdkApi")
    fun getAppStatus(): AppStatus {
        val sessions = sessionManager.activeSessions()
        // "Connected" here means at least one active session exists; it says nothing about the
        // network.
        val isConnected = sessions.isNotEmpty()
        val isLogged = state.isLoggedIn()
        // Blocks on host(), which loads the client config for the current key, or "def" when none
        // is set.
        val host = host(clientReference.value ?: "def")
        val session = AppStatus.Session(
            userIdReference.value,
            clientReference.value,
            clientBrandReference.value,
            customDataReference.value,
            isConnected
        )
        val activeSessions = sessions.map { AppStatus.Session(it.userId, it.clientKey, it.clientBrand, it.customData, true) }
        return AppStatus(isLogged, isConnected, appVersionFull, host, session, activeSessions)
    }

    @Deprecated("Work with sdk with methods from XpointSdkApi")
    fun updateClientKey(clientKeyRaw: String) {
        // splitRawKey separates the environment from the raw key. The key and the environment type
        // are compared and updated independently, so a changed environment with the same key still
        // takes effect.
        val (clientKey, environmentType) = EnvironmentType.splitRawKey(clientKeyRaw)
        if (clientReference.value != clientKey) {
            clientReference.value = clientKey
            logSubmitter.clientKey = clientKey
            // Moves to LOGGED_CONNECTING only when not already logged in and a non-blank user id
            // is present, so setting both key and user id in either order reaches that state.
            if (!state.isLoggedIn() && userIdReference.value.isNullOrBlank().not()) {
                state.update(SdkState.LOGGED_CONNECTING)
            }
        }
        if (environmentTypeReference.value != environmentType) {
            environmentTypeReference.value = environmentType
        }
    }

    @Deprecated("Work with sdk with methods from XpointSdkApi")
    fun updateUserId(userId: String) {
        // Same as updateClientKey: the state changes only on a new value, when not logged in and
        // with a non-blank client key.
        if (userIdReference.value != userId) {
            userIdReference.value = userId
            logSubmitter.userName = userId
            if (!state.isLoggedIn() && clientReference.value.isNullOrBlank().not()) {
                state.update(SdkState.LOGGED_CONNECTING)
            }
        }
    }

    override fun version(): String {
        // Strips a trailing "+digits" build suffix, so "1.2.3+45" becomes "1.2.3". buildVersion
        // keeps the suffix.
        return appVersionFull.replace(Regex("[+]\\d+$"), "")
    }

    override fun buildVersion(): String {
        return appVersionFull
    }

    override fun updateUserAgent(userAgent: String) {
        val platform = environment.platform
        val osVersion = environment.osVersion()
        // Replaces the native user agent set at construction with a web prefix and appends the
        // caller's string.
        xpointApi.setUserAgent("xpoint-sdk-web/$appVersionFull $platform/$osVersion $userAgent")
    }

    @Deprecated("Work with sdk with methods from XpointSdkApi")
    fun updateClientBrand(clientBrand: String?) {
        // An empty string is rejected rather than turned into null as session keys do. Null clears
        // the brand.
        if (clientBrand == "") { throw RuntimeException("Client brand should be either null or non-empty string") }
        if (clientBrandReference.value != clientBrand) {
            clientBrandReference.value = clientBrand
            logSubmitter.clientBrand = clientBrand
        }
    }

    @Deprecated("Work with sdk with methods from XpointSdkApi")
    fun updateCustomData(customData: String?) {
        if (customDataReference.value != customData) {
            customDataReference.value = customData
        }
    }

    internal suspend fun updateAndSend(session: Session, updateAnyway: Boolean) {
        // Runs the environment's conditional refresh steps with the session's settings, then
        // sends. An app-send action is scheduled whenever the session still needs apps sent.
        val coordinateWorkPeriod = session.workPeriod()
        val metricCollector = session.metricCollector
        // Coordinates are refreshed first; the work period is then read again, since that update
        // may change it before device info is gathered.
        val timeout = session.clientConfig.dataCollectionTimeout
        environment.updateCoordinateInfoIfNeeded(updateAnyway, coordinateWorkPeriod, metricCollector, timeout)
        val deviceWorkPeriod = session.workPeriod()
        // Read before the device update to decide whether apps should be scanned, and again
        // afterwards, because that update may change the answer.
        val appScanNeeded = session.appSendNeeded()
        environment.updateDeviceInfoIfNeeded(deviceWorkPeriod, updateAnyway, appScanNeeded, metricCollector)
        val appSendNeeded = session.appSendNeeded()
        // App data goes into this send only on ANDROID, but the app-send action below is scheduled
        // on every platform when needed.
        val sendApps = environment.platform == "ANDROID" && appSendNeeded
        sender.send(session, sendApps)
        if (appSendNeeded) {
            actionScheduler.addAppSendAction(session)
        }
    }

    /**
     * Blocks on the caller's thread and lets raw exceptions through, unlike isClientKeyValid,
     * which runs on the API thread and wraps failures.
     */
    override fun isClientKeyValidUnsafe(clientKey: String): Boolean = runBlocking { isClientKeyValidUnsafeCall(clientKey) }

    override fun isClientKeyValid(clientKey: String): Boolean = wrapExceptionIfNeeded { isClientKeyValidCall(clientKey) }

    private fun isClientKeyValidCall(clientKey: String): Boolean = doApiCall { isClientKeyValidUnsafeCall(clientKey) }

    /**
     * The raw key may carry the environment type. Its routing URL is used for the check.
     */
    private suspend fun isClientKeyValidUnsafeCall(clientKey: String): Boolean {
        val (key, environmentType) = EnvironmentType.splitRawKey(clientKey)
        return clientConfigService.isClientKeyValid(key, environmentType.routingServiceURL, environmentType)
    }

    override fun defaultSession(clientKey: String, userId: String): XpointSdkApi.Session {
        return defaultSession(clientKey, userId, null)
    }

    override fun defaultSession(clientKey: String, userId: String, clientBrand: String?): XpointSdkApi.Session {
        // Builds the handle first, then makes its key the default, which stops the periodic
        // checker of any different previous default.
        val defaultSession = session(clientKey, userId, clientBrand)
        updateDefaultSession(defaultSession)
        return defaultSession
    }

    override fun defaultSessionWithId(clientKey: String, userId: String, sessionId: String): XpointSdkApi.Session {
        return defaultSessionWithId(clientKey, userId, sessionId, null)
    }

    override fun defaultSessionWithId(clientKey: String, userId: String, sessionId: String, clientBrand: String?): XpointSdkApi.Session {
        val defaultSession = externalSession(clientKey, userId, sessionId, clientBrand)
        updateDefaultSession(defaultSession)
        return defaultSession
    }

    /**
     * The key is rebuilt from the handle with the raw client key split again. Setting the same
     * default twice does nothing; a new default stops only the previous default's periodic
     * checker.
     */
    private fun updateDefaultSession(session: XpointSdkExtendedApi.Session) {
        val (clientKey, environmentType) = EnvironmentType.splitRawKey(session.clientKey())
        val default = SessionKey(clientKey, session.userId(), session.sessionId(), session.clientBrand(), environmentType)
        val previousDefault = defaultSessionKeyRef.value
        if (default != previousDefault) {
            if (previousDefault != null) {
                sessionObject(previousDefault).periodicChecker().stop()
            }
            defaultSessionKeyRef.value = default
        }
    }

    override fun defaultSession(): XpointSdkApi.Session? {
        // A new handle each call; null until a default has been set.
        return defaultSessionKeyRef.value?.let { sessionObject(it) }
    }

    override fun session(clientKey: String, userId: String): XpointSdkExtendedApi.Session {
        return session(clientKey, userId, null, null)
    }

    override fun session(clientKey: String, userId: String, clientBrand: String?): XpointSdkExtendedApi.Session {
        return session(clientKey, userId, null, clientBrand = clientBrand)
    }

    override fun externalSession(clientKey: String, userId: String, externalSessionId: String): XpointSdkExtendedApi.Session {
        return session(clientKey, userId, externalSessionId, null)
    }

    override fun externalSession(clientKey: String, userId: String, externalSessionId: String, clientBrand: String?): XpointSdkExtendedApi.Session {
        return session(clientKey, userId, externalSessionId, clientBrand)
    }

    private fun session(clientKeyRaw: String, userId: String, externalSessionId: String?, clientBrand: String?): XpointSdkExtendedApi.Session {
        // An empty brand is normalized to null so it maps to the same key as no brand.
        val nonEmptyBrand = clientBrand?.ifEmpty { null }
        val (clientKey, environmentType) = EnvironmentType.splitRawKey(clientKeyRaw)
        val sessionKey = SessionKey(clientKey, userId, externalSessionId, nonEmptyBrand, environmentType)
        return sessionObject(sessionKey)
    }

    override fun sessionById(sessionId: String): XpointSdkExtendedApi.Session? {
        // Null for an unknown id; otherwise a handle is rebuilt from the managed session's key.
        return sessionManager.getBy(sessionId)?.let { sessionObject(it.key) }
    }

    private fun sessionObject(key: SessionKey) = CommonSdkSession(key, this).freeze()


    override fun startDataCollection() {
        // Also installs the scheduled-send callback and restarts network watching if needed.
        checkIfInitiated()
    }

    override fun stop() {
        // Stops every active session and the network watch. Clearing the callback lets
        // checkIfInitiated start the watch again.
        sessionManager.activeSessions().forEach { it.stop() }
        stopNetworkWatchCallback.value?.invoke()
        stopNetworkWatchCallback.value = null
    }

    override fun activeSessions(): List<XpointSdkExtendedApi.Session> {
        return sessionManager.activeSessions().map { sessionObject(it.key) }
    }

    override fun deviceId(): String {
        return environment.serialNumber()
    }

    override fun host(clientKey: String): String {
        // Blocks the caller while the client config is loaded on the API thread, then returns its
        // API host. Exceptions are not wrapped.
        return runBlocking(apiInteractionContext) { hostCall(clientKey) }
    }

    private suspend fun hostCall(clientKey: String): String {
        val (key, environmentType) = EnvironmentType.splitRawKey(clientKey)
        return clientConfigService.getClientConfig(key, environmentType.routingServiceURL, environmentType).getApiHost()
    }

    override fun loggingCallback(minSeverity: Severity, callback: (String) -> Unit) {
        // Sends every log line at or above minSeverity to the callback, formatted as "SEVERITY
        // [tag] message" plus the throwable when there is one.
        KotlinLogging.initLoggers(minSeverity, loggingCallbackAction(callback))
    }

    private fun loggingCallbackAction(callback: (String) -> Unit) = object : LogWriter() {
        override fun log(severity: Severity, message: String, tag: String, throwable: Throwable?) {
            callback("${severity.name} [$tag] $message" + (throwable?.let { " $it" } ?: ""))
        }
    }

    override fun connectionStatusCallback(callback: (Boolean) -> Unit) {
        state.setConnectionStatusCallback(callback)
    }

    /**
     * Blocks the caller's thread. The blocks used here call doApiCall themselves, so on a cache
     * miss the network work still runs on the API thread.
     */
    private fun <Key, Value> CasMap<Key, Pair<Value, Long>>.withCache(key: Key, block: () -> Value): Value = runBlocking {
        withCacheCall(key, block)
    }

    /**
     * A cached value is reused for JURISDICTION_CACHE_TIME; after that the block runs again.
     */
    private suspend fun <Key, Value> CasMap<Key, Pair<Value, Long>>.withCacheCall(key: Key, block: () -> Value): Value =
        getOrPutExpiring(key, JURISDICTION_CACHE_TIME, services.currentTimeMillis) { block() }

    private suspend fun availableJurisdictionAreasCall(clientKey: String): List<XpointSdkApi.JurisdictionArea> =
        availableJurisdictionAreasBrandCall(clientKey, null)

    /**
     * The area dictionary comes from the host chosen for jurisdiction area selection.
     */
    private suspend fun availableJurisdictionAreasBrandCall(clientKey: String, clientBrand: String?): List<XpointSdkApi.JurisdictionArea> {
        val (key, environmentType) = EnvironmentType.splitRawKey(clientKey)
        val config = clientConfigService.getClientConfig(key, environmentType.routingServiceURL, environmentType)
        // Areas come from the host selected for area selection, with a 15-minute validation
        // timeout.
        val apiHost = config.selectApiForJASelection(validationTimeout = 15.minutes)
        return xpointApi.jurisdictionAreaDictionary(key, JurisdictionAreaDictionaryRequest(clientBrand), apiHost)
            .areas.map { it.toApiArea() }
    }

    /**
     * Game types are asked from the host serving the given area.
     */
    private suspend fun availableGameTypesCall(clientKey: String, area: XpointSdkApi.JurisdictionArea?, clientBrand: String?): List<GameType> {
        val (key, environmentType) = EnvironmentType.splitRawKey(clientKey)
        val config = clientConfigService.getClientConfig(key, environmentType.routingServiceURL, environmentType)
        // With no area, a null id is passed both for host selection (30-second validation timeout)
        // and in the request.
        val apiHost = config.selectApiForJA(area?.id, validationTimeout = 30.seconds)
        // Fresh session and request ids and the fixed user "no_user" are used, because this lookup
        // is not tied to a user session.
        val clientInfo = ClientInfo(
            sessionId = uuid(),
            requestId = uuid(),
            userId = "no_user",
            deviceId = environment.serialNumber(),
            systemInfo = SystemInfo(environment.platform, appVersionFull, null, appVersionFull),
            deviceInfo = environment.getDeviceInfo(),
            clientBrand = clientBrand,
            customData = null,
        )
        return xpointApi.gameTypes(key, GameTypesRequest(clientInfo, area?.id), apiHost).gameTypes
    }

    override fun availableJurisdictionAreas(clientKey: String): List<XpointSdkApi.JurisdictionArea> {
        // Keyed by the raw client key alone. The brand overload keys by "clientKey/brand", so the
        // two do not share entries.
        return availableAreasCache.withCache(clientKey) {
            doApiCall {
                availableJurisdictionAreasCall(clientKey)
            }
        }
    }

    override fun availableJurisdictionAreas(clientKey: String, clientBrand: String): List<XpointSdkApi.JurisdictionArea> {
        val cacheKey = keyOf(clientKey, clientBrand)
        return availableAreasCache.withCache(cacheKey) {
            doApiCall {
                availableJurisdictionAreasBrandCall(clientKey, clientBrand)
            }
        }
    }

    override fun availableGameTypes(
        clientKey: String,
        clientBrand: String?,
        area: XpointSdkApi.JurisdictionArea?
    ): List<GameType> {
        // Null brand or area parts are dropped from the key, so a lookup with no brand and no area
        // is keyed by the client key alone.
        val cacheKey = keyOf(clientKey, clientBrand, area?.id, area?.name)
        return gameTypesCache.withCache(cacheKey) {
            doApiCall {
                availableGameTypesCall(clientKey, area, clientBrand)
            }
        }
    }

    fun suitableJurisdictionArea(clientKey: String, clientBrand: String?, force: Boolean): XpointSdkApi.JurisdictionAreas? {
        // force removes the cached entry before the normal lookup, so that call always goes to the
        // network.
        val cacheKey = keyOf(clientKey, clientBrand)
        if (force) {
            suitableAreasCache.remove(cacheKey)
        }
        return suitableJurisdictionArea(clientKey, clientBrand)
    }

    override fun suitableJurisdictionArea(clientKey: String, clientBrand: String?): XpointSdkApi.JurisdictionAreas? {
        val cacheKey = keyOf(clientKey, clientBrand)

        // Elapsed time is measured around the cached lookup, so a cache hit records a near-zero
        // duration for the checker.
        val startTime = services.currentTimeMillis()
        val jurisdictionAreas = suitableAreasCache.withCache(cacheKey) {
            doApiCall { suitableJurisdictionAreaBody(clientKey, clientBrand) }
        }
        suitableAreasDurationHash[clientKey to clientBrand] = (services.currentTimeMillis() - startTime).milliseconds
        // A result without a preferable area, or a null result, is dropped from the cache right
        // away, so the next call asks again instead of reusing it for 60 seconds.
        if (jurisdictionAreas?.preferableArea == null) {
            suitableAreasCache.remove(cacheKey)
        }
        return jurisdictionAreas
    }

    /**
     * Blocks until apiCall has run on the single API thread. Any throwable is caught inside the
     * coroutine and rethrown here as XpointSdkException carrying only the message; the original is
     * only logged.
     */
    internal fun <T> doApiCall(apiCall: suspend CoroutineScope.() -> T): T {
        val result = AtomicReference<T?>(null)
        val error = AtomicReference<Throwable?>(null)
        runBlocking(apiInteractionContext) {
            doApiCallBody(result, apiCall, error)
        }
        error.value?.let {
            logger.e("Exception happened during api call", it)
            throw XpointSdkException(it.message)
        }
        return result.value!!
    }

    private suspend fun <T> CoroutineScope.doApiCallBody(
        result: AtomicReference<T?>,
        apiCall: suspend CoroutineScope.() -> T,
        error: AtomicReference<Throwable?>
    ) {
        try {
            result.value = apiCall()
        } catch (e: Throwable) {
            error.value = e
        }
    }

    internal fun <T> wrapExceptionIfNeeded(func : () -> T) : T {
        // XpointSdkException passes through unchanged and other Exceptions are rewrapped with
        // their message. Throwables that are not Exceptions propagate as they are.
        try{
            return func()
        }catch (e: XpointSdkException) {
            throw e
        } catch (e: Exception) {
            throw XpointSdkException(e.message)
        }
    }

    /**
     * Open so a subclass can replace the environment's handling.
     */
    open fun doOnNoActiveSessions() = environment.doOnNoActiveSessions()

    internal companion object : KLogging() {
        // Expiry used for the area, suitable-area and game-type caches.
        val JURISDICTION_CACHE_TIME = 60.seconds
        val AREA_RELATED_ERROR_CODES = listOf(4001, 3000)
    }
}

/**
 * Copies only the id and name into the public API type.
 */
internal fun JurisdictionArea.toApiArea() = XpointSdkApi.JurisdictionArea(id, name)

/**
 * Drops nulls before joining with "/", so keyOf("k", null, 7, "North") gives "k/7/North" and
 * keyOf("k", null) equals keyOf("k").
 */
fun <T : Any> keyOf(vararg values: T?) = values.filterNotNull().joinToString("/")
