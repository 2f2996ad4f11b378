/*
 * Turns a CheckResult into a ClientSideDeny request that is built from the session and
 * environment. It returns null instead of throwing if any step fails.
 */
package tech.solnovia.sdk

import tech.solnovia.dto.ClientInfo
import tech.solnovia.dto.ClientSideDenyRequest
import tech.solnovia.getCurrentTimestamp
import tech.solnovia.uuid

internal fun CheckResult.asLocalDeny(
    environment: Environment,
    session: Session,
    reason: String,
): ClientSideDeny? {
    runCatching {
        // If the check result has no requestID, a fresh uuid is used as the id of the deny.
        val denyId = requestID ?: uuid()
        val info = ClientInfo(
            sessionId = session.id,
            requestId = denyId,
            userId = session.userId,
            deviceId = session.serialNumber,
            systemInfo = session.toSystemInfo(),
            deviceInfo = environment.getDeviceInfo(),
            clientBrand = session.clientBrand,
            customData = session.customData,
            requestType = nextCheckType
        )

        val request = ClientSideDenyRequest(
            reason = reason,
            nextCheckInterval = nextCheckInterval,
            clientInfo = info,
            timestamp = getCurrentTimestamp(),
            errorCode = requireNotNull(errors) { "check result must have at least a single error" }.first().code
        )

        return ClientSideDeny(
            session.clientKey,
            request,
            session.environmentType,
            session.apiHost
        )
    }.getOrElse {
        return null
    }
}
