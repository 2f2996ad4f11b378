package tech.solnovia.sdk

import tech.solnovia.dto.CheckRequestType

/**
 * One full check of the session, the on-demand counterpart of the periodic checker: device data
 * is collected and sent as for a wagering check, then one FORCE check is made. Without force a
 * stored ALLOWED result is returned without a request.
 */
internal class SessionChecker(private val sdk: CommonSdk, private val key: SessionKey) : XpointSdkApi.Checker {

    override fun check(): CheckResult {
        return check(false)
    }

    override fun check(force: Boolean): CheckResult = sdk.wrapExceptionIfNeeded {
        CommonSdk.logger.d("-->> check")
        val (session) = sdk.sessionManager.createOrGetForStarting(key, false)
        session.updateListener(sdk.listener)
        // This runs before checkIfInitiated, so a stored ALLOWED result is returned even before
        // init.
        if (!force) {
            val result = session.lastResult(stopIfDeny = false)
            if (result.status == CheckResponseStatus.ALLOWED) {
                return@wrapExceptionIfNeeded result
            }
        }
        sdk.checkIfInitiated()
        sdk.doApiCall {
            val clientConfig = sdk.clientConfigService.getClientConfig(session.clientKey, session.environmentType.routingServiceURL, session.environmentType, session.metricCollector)
            session.clientConfig = clientConfig
            // The waiting result is shown while the config, ping and check run.
            session.updateCheckResult(waitingEmptyCheckResult)
            pingApiHost(session, clientConfig)
            sdk.checker.check(
                session = session,
                requestType = CheckRequestType.FORCE,
                ignoreDelay = false,
                isFirstCheck = true,
                verifyDataSync = { s, _ -> sdk.updateAndSend(s, true) }
            )
            sdk.sendMetrics(session)
        }
        // The result is read from the session, where the check stored it; checker.check's return
        // value is not used.
        session.lastResult(stopIfDeny = false)
    }
}
