package tech.solnovia.dto

import kotlinx.serialization.Serializable
import tech.solnovia.sdk.CheckResponseError
import tech.solnovia.sdk.CheckResponseStatus
import tech.solnovia.sdk.CheckResult

/**
 * A check answer as the server sends it. nextCheckInterval is in seconds.
 */
@Serializable
data class CheckStatus(
    val errors: List<CheckResponseError>? = null,
    val requestId: String? = null,
    val status: CheckResponseStatus,
    val nextCheckInterval: Int,
    val nextCheckType: CheckRequestType,
    val debugInfo: DebugInfo? = null,
    val jwt: String? = null,
    val userId: String? = null,
    val clientId: String? = null,
    val country: String? = null,
    val state: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
) {
    /**
     * The server's user, client, area, position and debug fields are not carried into the result.
     * nextCheckInterval stays in seconds.
     */
    fun toResult(): CheckResult = CheckResult(
        jwt = jwt,
        status = status,
        errors = errors,
        nextCheckInterval = nextCheckInterval,
        nextCheckType = nextCheckType,
        requestID = requestId,
    )
}
