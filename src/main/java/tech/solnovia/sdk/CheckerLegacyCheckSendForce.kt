/*
 * Binds the arguments of one force request to a checker when it is constructed, so the send can
 * later run with no arguments.
 */
package tech.solnovia.sdk

import tech.solnovia.dto.CheckStatus
import tech.solnovia.dto.ClientInfo

internal class CheckerLegacyCheckSendForce(
    private val checker: Checker,
    private val session: Session,
    private val clientInfo: ClientInfo,
    private val progress: String,
    private val metricBuilder: MetricBuilder,
) {

    /**
     * Returns whatever sendForceRequest returns, including null.
     */
    suspend operator fun invoke(): CheckStatus? {
        return checker.sendForceRequest(
            session,
            clientInfo,
            progress,
            metricBuilder,
        )
    }

}
