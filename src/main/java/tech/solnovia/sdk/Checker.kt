/*
 * Runs a location check for a session and reports timing metrics, using one of two flows chosen by
 * check from session.synchronousCheckerEnabled. syncCheck asks the caller to sync device data,
 * then builds a LocationCheckRequest from the collected GPS, Wi-Fi, cell and device data. It sends
 * that request once on apiInteractionContext, updates the session and pushes one metrics record to
 * metricChannel. legacyCheck retries within an attempt cap and a deadline, using either
 * xpointApi.checkStatus or sendForceRequest. sendForceRequest starts a job and then polls its
 * result about once per second. When either flow gets no usable result, it calls
 * session.denyByGenericReason and returns null.
 */
package tech.solnovia.sdk

import co.touchlab.kermit.KLogging
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import tech.solnovia.dto.CheckContext
import tech.solnovia.dto.CheckPhase
import tech.solnovia.dto.CheckRequestType
import tech.solnovia.dto.CheckStatus
import tech.solnovia.dto.ClientInfo
import tech.solnovia.dto.CommonRequest
import tech.solnovia.dto.ForceCheckStatus
import tech.solnovia.dto.ForceCheckStatusRequest
import tech.solnovia.dto.LocationCheckRequest
import tech.solnovia.dto.MetricRequest
import tech.solnovia.dto.MetricType
import tech.solnovia.dto.Mode
import tech.solnovia.getCurrentTimestamp
import tech.solnovia.uuid
import unnamed.appVersionFull
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlin.coroutines.CoroutineContext

/**
 * currentTimeMillis and delayWrapper are injected so the deadlines and pauses below can be driven
 * from outside; delayWrapper defaults to the coroutine delay. suitableJADuration returns an
 * optional duration that is recorded as the JURISDICTION_AREA_CHECK_TIME metric whenever it is
 * non-null.
 */
internal class Checker(
    internal val xpointApi: XpointApi,
    private val environment: Environment,
    private val metricChannel: Channel<MetricRequest>,
    private val currentTimeMillis: () -> Long,
    private val delayWrapper: suspend (duration: Duration) -> Unit = { delay(it) },
    private val apiInteractionContext: CoroutineContext,
    private val suitableJADuration: (clientKey: String, clientBrand: String?) -> Duration?,
) {

    // Base ClientInfo used by syncCheck, which then copies in requestType, phase and jurisdiction
    // area. A null customData becomes an empty string. The device id comes from
    // environment.serialNumber(), whereas legacyCheck builds its own ClientInfo from
    // session.serialNumber.
    private fun clientInfo(session: Session, checkRequestID: String) = ClientInfo(
        sessionId = session.id,
        requestId = checkRequestID,
        userId = session.userId,
        deviceId = environment.serialNumber(),
        systemInfo = session.toSystemInfo(),
        deviceInfo = environment.getDeviceInfo(),
        clientBrand = session.clientBrand,
        customData = session.customData ?: "",
    )

    companion object : KLogging() {
        // Attempt cap for legacyCheck when it is not the first check; a first check gets exactly
        // one attempt.
        private const val MAX_CHECK_TOTAL_COUNT = 5

        // 300,000 ms overall deadline for legacyCheck, measured from its start; a server interval
        // can shorten it.
        private val MAX_CHECK_WAIT_TIME_LIMIT = 5.minutes.inWholeMilliseconds
        // 200,000 ms polling window for sendForceRequest; divided by the 1 s sleep, this allows
        // 200 polls.
        private val FORCE_MAX_WAIT_INTERVAL = 200.seconds.inWholeMilliseconds
        private val FORCE_SLEEP_INTERVAL = 1.seconds
        // Pause before each non-interval legacy attempt, skipped when ignoreDelay is true.
        private val WAIT_BEFORE_FORCE_CHECK_INTERVAL = 1.seconds
        private val WAIT_BEFORE_INTERVAL_CHECK = 2.seconds
    }

    // Each type is stamped through its own getCurrentTimestamp() call, so the stamps can differ
    // slightly.
    private fun updateLastSentTime(session: Session, vararg types: CollectedDataType) {
        types.forEach { session.lastSent(it, getCurrentTimestamp()) }
    }

    // Both flows receive the same arguments; the session flag alone decides which one runs.
    suspend fun check(
        session: Session,
        requestType: CheckRequestType,
        ignoreDelay: Boolean,
        isFirstCheck: Boolean,
        verifyDataSync: suspend (Session, isForceCheck: Boolean) -> Unit,
    ): CheckResult? {
        return if (session.synchronousCheckerEnabled) {
            syncCheck(session, requestType, ignoreDelay, isFirstCheck, verifyDataSync)
        } else {
            legacyCheck(session, requestType, ignoreDelay, isFirstCheck, verifyDataSync)
        }
    }

    @Suppress("ComplexMethod")
    internal suspend fun syncCheck(
        session: Session,
        requestType: CheckRequestType,
        ignoreDelay: Boolean,
        isFirstCheck: Boolean,
        syncDeviceData: suspend (Session, isForceCheck: Boolean) -> Unit,
    ): CheckResult? {
        logger.v { "Running $requestType check" }

        val metricBuilder = MetricBuilder(currentTimeMillis)
        val requestId = uuid()

        // Mode is VERIFY when the session has a web client version and SDK otherwise. A blank
        // jurisdiction id is sent as null.
        val checkContext = CheckContext(
            requestType,
            if (session.webClientVersion != null) Mode.VERIFY else Mode.SDK,
            requestType.license,
            appVersionFull,
            environment.platform,
            session.jurisdictionArea()?.id?.takeUnless { it.isBlank() },
            session.clientKey,
            session.clientBrand,
            session.userId,
            session.id,
            requestId,
            environment.serialNumber(),
            session.webClientVersion,
            session.customData,
        )

        logger.v { "Collecting data" }
        // Must run before the reads below, because they read what environment.collectedData holds
        // for this session.
        syncDeviceData(session, requestType.isForceCheck)

        // At least one device item must be present, since the request takes
        // collectedDevice.items.last().
        val collectedDevice = environment.collectedData.getDeviceItems(session)
        val collectedWifi = environment.collectedData.getWireless(session)
        val collectedCell = environment.collectedData.getCells(session)
        val collectedGps = environment.collectedData.getGPS(session)
        logger.v { "Making request" }
        // Only GPS, Wi-Fi and cell errors are forwarded; listOfNotNull drops the ones that are
        // null.
        val errors = listOfNotNull(collectedGps.errors, collectedWifi.errors, collectedCell.errors)

        val request = LocationCheckRequest(
            checkContext = checkContext,
            gpsItems = collectedGps.items,
            wifiItems = collectedWifi.items,
            cellsItems = collectedCell.items,
            deviceInfoItem = collectedDevice.items.last(),
            dataCollectionErrors = errors,
        )

        // The request runs on apiInteractionContext. On failure, getOrElse returns the local deny
        // straight from syncCheck, so the session updates, sent-time stamps and metrics below are
        // skipped.
        val checkResult = withContext(apiInteractionContext) {

            CheckerSyncCheckRequest(this@Checker, session, request)()
        }.getOrElse {
            logger.v { "Request failed - generating local deny" }
            return session.denyByGenericReason(true, null, "Check request failed", false)
        }
        logger.v { "Updating session" }

        val (result, requestDuration) = checkResult

        // The server's nextCheckInterval resets the session's work frequency before the result
        // itself is stored.
        session.actualizeWorkFrequency(result.nextCheckInterval)
        session.updateCheckResult(result)
        // Sent times are stamped only after a successful response, for all four data types at
        // once.
        updateLastSentTime(
            session,
            CollectedDataType.GPS,
            CollectedDataType.WIFI,
            CollectedDataType.CELL,
            CollectedDataType.DEVICE
        )
        session.metricCollector.addMeasurement(
            MetricType.SYNC_CHECK_TIME,
            requestDuration.inWholeMilliseconds
        )

        suitableJADuration(
            session.originalKey,
            session.clientBrand
        )?.let {
            session.metricCollector.addMeasurement(
                MetricType.JURISDICTION_AREA_CHECK_TIME,
                it.inWholeMilliseconds
            )
        }
        logger.v { "Preparing metrics" }
        val clientInfo =
            clientInfo(session, requestId).copy(
                requestType = requestType,
                checkPhase = CheckPhase.INITIAL,
                jurisdictionArea = session.jurisdictionArea()
            )

        // retrieve() runs after both measurements above are added, so they end up in this metrics
        // record.
        metricBuilder.merge(session.metricCollector.retrieve())
        // The start timestamp is only reported for the first check
        metricBuilder.finish(session.startTimestamp.takeIf { requestType.isFirstCheck })

        val metrics = metricBuilder.build(requestId, clientInfo, emptyList())

        // Suspends until metricChannel accepts the record, so the check does not return before its
        // metrics are handed off.
        metricChannel.send(metrics)

        return result
    }


    @Suppress("LongMethod", "NestedBlockDepth")
    internal suspend fun legacyCheck(
        session: Session,
        requestType: CheckRequestType,
        ignoreDelay: Boolean,
        isFirstCheck: Boolean,
        verifyDataSync: suspend (Session, isForceCheck: Boolean) -> Unit,
    ): CheckResult? {
        // Used only for the elapsed-time log line at the end.
        val timer = TimeSource.Monotonic.markNow()

        logger.d { "Checking (${requestType.name})..." }
        session.updateProgress("Start checking...")

        val startCheckTimestampMs = currentTimeMillis()
        var endCheckTimestampMs = startCheckTimestampMs + MAX_CHECK_WAIT_TIME_LIMIT
        val maxCheckAttemptCount = if (isFirstCheck) 1 else MAX_CHECK_TOTAL_COUNT
        var lastError: Exception? = null
        var lastClientInfo: ClientInfo? = null
        var successCheckResult: CheckStatus? = null
        var firstRequestId: String? = null

        // Each pass may end with an early return, record an exception for a retry, or break at the
        // deadline.
        for (checkAttemptCount in 0 until maxCheckAttemptCount) {
            // An inactive session ends the check with null and no deny.
            if (!session.isActive()) {
                logger.w { "Stopping the check since session is inactive 1" }
                return null
            }
            val metricBuilder = MetricBuilder(currentTimeMillis)

            logger.v { "Try ${checkAttemptCount + 1} from $maxCheckAttemptCount" }
            try {
                val progress = "Attempting to connect"
                session.updateProgress("$progress; collecting device information")
                // Device data is re-synced before every attempt, not once per check.
                verifyDataSync(session, requestType.isForceCheck)
                if (!session.isActive()) {
                    logger.w { "Stopping the check since session is inactive 2" }
                    return null
                }

                if (!ignoreDelay) {
                    if (requestType == CheckRequestType.INTERVAL) {
                        delayWrapper(WAIT_BEFORE_INTERVAL_CHECK)
                    } else {
                        delayWrapper(WAIT_BEFORE_FORCE_CHECK_INTERVAL)
                    }
                }

                val id = uuid()
                // The first attempt that reaches this point is INITIAL and later ones are RECHECK,
                // all linked by initialRequestId. For example, attempt 1 sends id A with
                // initialRequestId A, and attempt 2 sends id B with initialRequestId A.
                val phase =
                    if (firstRequestId == null) {
                        CheckPhase.INITIAL
                    } else {
                        CheckPhase.RECHECK
                    }
                val initialRequestId = firstRequestId ?: id
                val clientInfo = ClientInfo(
                    sessionId = session.id,
                    requestId = id,
                    userId = session.userId,
                    deviceId = session.serialNumber,
                    systemInfo = session.toSystemInfo(),
                    deviceInfo = environment.getDeviceInfo(),
                    clientBrand = session.clientBrand,
                    customData = session.customData ?: "",
                    requestType = requestType,
                    checkPhase = phase,
                    initialRequestId = initialRequestId,
                    jurisdictionArea = session.jurisdictionArea(),
                )
                // Set only after clientInfo is built, so the first request carries its own id as
                // initialRequestId.
                if (firstRequestId == null)
                    firstRequestId = id

                // A non-force check uses checkStatus on the first attempt or right after an
                // exception. A retry after a non-allowed answer switches to the force flow.
                // Example: attempt 0 gets DENIED with lastError null, so attempt 1 calls
                // sendForceRequest. Force request types always take the force flow.
                if (!requestType.isForceCheck && (checkAttemptCount <= 0 || lastError != null)) {
                    session.updateProgress("$progress; communicating with")
                    successCheckResult = withContext(apiInteractionContext) {
                        xpointApi.checkStatus(session, CommonRequest(clientInfo))
                    }
                } else {
                    successCheckResult = withContext(apiInteractionContext) {
                        sendForceRequest(session, clientInfo, progress, metricBuilder)
                    }
                }

                // The session start timestamp goes into metrics only for WAGERING_START.
                metricBuilder.finish(if (requestType == CheckRequestType.WAGERING_START) session.startTimestamp else null)
                suitableJADuration(
                    session.originalKey,
                    session.clientBrand
                )?.let {
                    session.metricCollector.addMeasurement(
                        MetricType.JURISDICTION_AREA_CHECK_TIME,
                        it.inWholeMilliseconds
                    )
                }
                // Metrics are sent before the null check, so they are reported even when the
                // attempt yields no status.
                val metrics = metricBuilder.build(id, clientInfo, session.metricCollector.retrieve())
                metricChannel.send(metrics)

                // A null status means the session went inactive inside sendForceRequest; the
                // method returns null with no deny and no stored result.
                if (successCheckResult == null) {
                    return null
                }
                session.actualizeWorkFrequency(successCheckResult.nextCheckInterval)
                if (successCheckResult.status == CheckResponseStatus.ALLOWED) {
                    return successCheckResult.toResult()
                        .also {
                            session.updateCheckResult(it)
                        }
                }

                // Shorten the deadline when the server asks for the next check earlier
                val nextCheckTimestampMs =
                    currentTimeMillis() + successCheckResult.nextCheckInterval.seconds.inWholeMilliseconds
                // Example: now is 10,000 ms, the interval is 60 s and workPeriod is 10 s. The next
                // check falls at 70,000, which is below the 300,000 deadline, so the deadline
                // becomes 50,000. An interval of 0 puts the deadline in the past and ends the loop
                // after this attempt.
                if (nextCheckTimestampMs < endCheckTimestampMs) {
                    endCheckTimestampMs = nextCheckTimestampMs - session.workPeriod().inWholeMilliseconds * 2
                }
                lastClientInfo = lastClientInfo ?: clientInfo
                // Clearing the error makes the next attempt of a non-force check take the force
                // flow.
                lastError = null
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine stops instead of being treated as a
                // retryable failure.
                if (e is CancellationException) throw e
                logger.w(e) { "Exception on check location: ${e.message}, will to retry" }
                lastError = e
            }

            // The deadline is checked only after an attempt, so at least one attempt always runs.
            if (currentTimeMillis() >= endCheckTimestampMs) {
                break
            }
        }
        session.updateProgress("Check done")

        // If the API call of a later attempt threw, the assignment was skipped and the status from
        // the earlier attempt is kept. That status, such as a DENIED one, is then stored and
        // returned here.
        val result: CheckResult? = if (successCheckResult != null) {
            val checkResultJson = Json.encodeToString(successCheckResult)
            logger.d {
                "Next check ${successCheckResult.nextCheckType} in ${successCheckResult.nextCheckInterval} sec, " +
                        "check result: $checkResultJson"
            }
            successCheckResult.toResult()
                .also {
                    session.updateCheckResult(it)
                }
        } else {
            // The message reports a timeout if the deadline passed, otherwise the attempt count.
            val timeout = currentTimeMillis() >= endCheckTimestampMs

            val throwable = lastError
                ?: Error("Unknown error")

            val message = "No result after " + (if (timeout) "timeout" else "$maxCheckAttemptCount attempt(s)")
            logger.w(throwable) { message }
            // The session is denied locally and the method returns null; lastError or a generic
            // Error is only logged.
            session.denyByGenericReason(true, null, message, false)
            null
        }
        logger.d { "Done check (${requestType.name}) in ${timer.elapsedNow().inWholeSeconds} seconds" }

        return result
    }

    @Suppress("LongMethod")
    internal suspend fun sendForceRequest(
        session: Session,
        clientInfo: ClientInfo,
        progress: String,
        metricBuilder: MetricBuilder
    ): CheckStatus? {
        val startTimestampMs = currentTimeMillis()
        val stopTimestampMs = startTimestampMs + FORCE_MAX_WAIT_INTERVAL

        session.updateProgress("$progress; sending verification information")
        metricBuilder.initForceStart()
        // A response without jobId throws before the polling loop. That exception reaches the
        // catch in legacyCheck and counts as a failed attempt there.
        val initResponse = xpointApi.initForce(session, CommonRequest(clientInfo))
        metricBuilder.initForceFinish()

        val jobId = initResponse.jobId ?: throw RuntimeException(initResponse.debugInfo.message)
        var error: Exception? = null

        // 200,000 / 1,000 gives 200 polls.
        val tries = (FORCE_MAX_WAIT_INTERVAL / FORCE_SLEEP_INTERVAL.inWholeMilliseconds).toInt()

        for (i in 0 until tries) {
            try {
                // Activity is checked around each suspension point; an inactive session makes this
                // method, and then legacyCheck, return null.
                if (!session.isActive())
                    return null

                session.updateProgress("$progress; waiting for verification result")

                // The first poll is sent right after initForce, without sleeping.
                if (i != 0)
                    delayWrapper(FORCE_SLEEP_INTERVAL)

                if (!session.isActive())
                    return null
                session.updateProgress("$progress; sending recheck request")

                val forceCheck = ForceCheckStatusRequest(jobId, clientInfo)
                metricBuilder.forceResultStart()
                val response = xpointApi.forceResult(session, forceCheck)
                metricBuilder.forceResultFinish()

                if (!session.isActive())
                    return null
                when (response.jobStatus) {
                    // A failed job becomes a DENIED status with error 4000 and a next interval of
                    // 0. In legacyCheck that zero interval pulls the deadline below the current
                    // time, so no further attempt follows.
                    ForceCheckStatus.FAILED -> return CheckStatus(
                        listOf(
                            CheckResponseError(
                                4000,
                                "The service is temporarily overloaded. Please try again later"
                            )
                        ),
                        clientInfo.requestId,
                        CheckResponseStatus.DENIED,
                        0,
                        CheckRequestType.FORCE,
                        response.debugInfo,
                    )

                    // COMPLETED without data throws inside the try, so the error is recorded and
                    // polling continues until the time or the tries run out.
                    ForceCheckStatus.COMPLETED -> {
                        val doneTimestampMs = currentTimeMillis()
                        val data = response.data
                        if (null != data) {
                            logger.d { "Done with ${data.status} in ${(doneTimestampMs - startTimestampMs).milliseconds.inWholeSeconds}" }
                        } else {
                            logger.w { "Done with NO DATA" }
                            throw RuntimeException("status is COMPLETED by data is null in ${doneTimestampMs - startTimestampMs}")
                        }

                        // When a jwt is present, the identity and location fields of the response
                        // are copied into the returned status; otherwise the data is returned as
                        // is.
                        val jwt = response.jwt
                        return if (jwt != null) {
                            data.copy(
                                jwt = jwt,
                                userId = response.userId,
                                clientId = response.clientId,
                                country = response.country,
                                state = response.state,
                                latitude = response.latitude,
                                longitude = response.longitude,
                            )
                        } else {
                            data
                        }
                    }

                    else -> Unit
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                error = e
                logger.w { "Exception on receive force result: $error, will to retry" }
            }

            // Once 200 s have passed since start, polling stops with the last poll error as the
            // cause. The exception propagates into the retry handling of legacyCheck.
            if (currentTimeMillis() >= stopTimestampMs) {
                logger.w { "  failed by timestamp" }
                throw RuntimeException("Can't get info after $FORCE_MAX_WAIT_INTERVAL", error)
            }
        }
        // Reached only when all 200 polls finish before the time limit, for example when the
        // injected delay returns immediately.
        logger.w { "  failed by retry count" }
        throw RuntimeException("Can't get info after $tries attempts", error)
    }

}
