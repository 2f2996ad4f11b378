package tech.solnovia.sdk

import tech.solnovia.dto.CheckRequestType

/**
 * Result of a check as the SDK hands it out; nextCheckInterval is in seconds.
 */
data class CheckResult(
    val jwt: String?,
    val status: CheckResponseStatus,
    val errors: List<CheckResponseError>?,
    val nextCheckInterval: Int,
    val nextCheckType: CheckRequestType?,
    val requestID: String?,
)

/**
 * No check has been made for the session yet, or it has stopped.
 */
val emptyCheckResult = CheckResult(null, CheckResponseStatus.IDLE, null, 0, null, null)

/**
 * A check is in progress.
 */
val waitingEmptyCheckResult = CheckResult(null, CheckResponseStatus.WAITING, null, 0, null, null)
