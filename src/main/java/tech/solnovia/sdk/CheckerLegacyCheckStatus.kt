/*
 * Captures a session and client info, so a status check can later run with no arguments.
 */
package tech.solnovia.sdk

import tech.solnovia.dto.CheckStatus
import tech.solnovia.dto.ClientInfo
import tech.solnovia.dto.CommonRequest

internal class CheckerLegacyCheckStatus(
    private val checker: Checker,
    private val session: Session,
    private val clientInfo: ClientInfo,
) {

    suspend operator fun invoke(): CheckStatus {
        // Builds a new CommonRequest from the stored client info on each call.
        return checker.xpointApi.checkStatus(
            session = session,
            request = CommonRequest(clientInfo = clientInfo),
        )
    }

}
