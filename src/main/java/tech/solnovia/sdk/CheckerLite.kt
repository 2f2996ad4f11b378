/*
 * Runs a lite location check for a session. When the client config enables "border-cross-check"
 * and the check ends in an area-related deny, it retries once in a better-suited jurisdiction
 * area. check stores a fresh client config on the session and then calls actualCheck. actualCheck
 * either returns a cached allowed result or collects data, runs a full Checker pass and submits
 * its metrics. Each call finds the session through sessionObject.liteKey, so changing that key
 * sends later checks to another area's session.
 */
package tech.solnovia.sdk

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.seconds
import tech.solnovia.dto.CheckRequestType
import tech.solnovia.dto.JurisdictionArea
import tech.solnovia.dto.MetricRequest
import tech.solnovia.dto.MetricType
import tech.solnovia.freeze

internal class CheckerLite(private val sdk: CommonSdk, private val sessionObject: CommonSdkSession, private val key: SessionKey) : XpointSdkApi.Checker {

    override fun check(): CheckResult {
        return check(false)
    }

    override fun check(force: Boolean) = sdk.wrapExceptionIfNeeded {
        val (session) = sdk.sessionManager.createOrGetForStarting(sessionObject.liteKey, false)
        val clientConfig = sdk.doApiCall { sdk.clientConfigService.getClientConfig(session.clientKey, session.environmentType.routingServiceURL, session.environmentType, session.metricCollector) }
        session.clientConfig = clientConfig
        // A missing feature counts as false, which turns off the area retry.
        val repeatForOtherArea = clientConfig.getBooleanFeature("border-cross-check") ?: false

        val result = actualCheck(force)

        val area = session.jurisdictionArea()
        // Retry only when the feature is on, the session already has an area and the result is not
        // ALLOWED.
        if (!repeatForOtherArea || area == null || result.status == CheckResponseStatus.ALLOWED) {
            return@wrapExceptionIfNeeded result
        }

        if (!with(sessionObject) { result.hasAreaRelatedDeny }) {
            CommonSdk.logger.d { "Non area related deny" }
            return@wrapExceptionIfNeeded result
        }

        // A null result and a list without a preferable area both end in "No area resolved".
        val suitableAreas = sdk.suitableJurisdictionArea(session.originalKey, session.clientBrand, true)
        val suitableArea = suitableAreas?.preferableArea
        if (suitableArea != null) {
            return@wrapExceptionIfNeeded if (suitableArea.id != area.id) {
                CommonSdk.logger.d { "Attempt to recheck in area ${suitableArea.id}" }
                // Order matters: move the current session to the new area, create the new key's
                // session with its configurable fields, then switch liteKey so that actualCheck's
                // lookup finds that session. The retry runs once, and its result is returned as it
                // is.
                session.jurisdictionArea(JurisdictionArea(suitableArea.id, suitableArea.name))
                val newKey = key.copy(jurisdictionArea = suitableArea)
                sdk.sessionManager.createOrGet(newKey).copyConfigurableFields(sessionObject.sessionState)
                sessionObject.liteKey = newKey
                actualCheck(force)
            } else {
                CommonSdk.logger.d { "No area change" }
                result
            }
        } else {
            CommonSdk.logger.d { "No area resolved" }
            return@wrapExceptionIfNeeded result
        }
    }

    fun actualCheck(force: Boolean): CheckResult = sdk.wrapExceptionIfNeeded {
        CommonSdk.logger.d("-->> lite check")
        val (session) = sdk.sessionManager.createOrGetForStarting(sessionObject.liteKey, false)
        session.updateListener(sdk.listener)
        if (!force) {
            // Unless forced, a cached ALLOWED result skips data collection and the API call
            // entirely.
            val result = session.lastResult(stopIfDeny = false, updateAccessed = false, sendDeny = true)
            if (result.status == CheckResponseStatus.ALLOWED) {
                return@wrapExceptionIfNeeded result
            }
        }
        sdk.checkIfInitiated()
        sdk.doApiCall {
            // Checker sends one metric request into this channel, and the receive below suspends
            // until it arrives.
            val channel = Channel<MetricRequest>(1).freeze()
            session.metricCollector.measureTime(MetricType.TIME_TO_FIRST_CHECK) {
                // Marks the session as waiting before collection starts.
                session.updateCheckResult(waitingEmptyCheckResult)
                // Needs clientConfig to be set beforehand, as check does.
                val clientConfig = session.clientConfig!!
                // The host ping runs alongside data collection, and its job is passed to
                // checkSession for data-sync verification.
                val job = launch { pingApiHost(session, clientConfig) }
                val isPlusLite = clientConfig.getBooleanFeature("lite-plus") ?: false
                if (isPlusLite) {
                    sdk.environment.updateCoordinateInfoIfNeeded(updateAnyway = true, workPeriod = session.workPeriod(), metricCollector = session.metricCollector, timeout = session.clientConfig.dataCollectionTimeout)
                } else {
                    session.metricCollector.measureTime(MetricType.GPS_COLLECTION_TIME) { sdk.actualizeGpsFor(session) }
                }
                sdk.environment.updateDeviceInfoIfNeeded(workPeriod = 10.seconds, updateAnyway = false, appScanNeeded = isPlusLite, metricCollector = session.metricCollector)
                val checker = Checker(xpointApi = sdk.xpointApi,
                        environment = sdk.environment,
                        metricChannel = channel,
                        currentTimeMillis = sdk.services.currentTimeMillis,
                        apiInteractionContext = sdk.apiInteractionContext,
                        suitableJADuration = { clientKey, clientBrand -> sdk.suitableAreaDuration(clientKey, clientBrand) })
                checker.check(
                        session = session,
                        requestType = CheckRequestType.FORCE,
                        ignoreDelay = true,
                        isFirstCheck = true,
                        verifyDataSync = { s, _ -> sdk.checkSession(job, isPlusLite, s) }
                )
            }
            val metricRequest = channel.receive()
            // Adds the session's collected metrics to those Checker reported before submitting.
            val filledMetricRequest = metricRequest.copy(metrics = metricRequest.metrics + session.metricCollector.retrieve())
            sdk.submitMetricRequest(filledMetricRequest, session)
        }
        // The returned result is read back from the session that the Checker pass updated.
        session.lastResult(stopIfDeny = false)
    }
}
