package tech.solnovia.dto

import kotlinx.serialization.Serializable

/**
 * serverTime is the server clock in epoch milliseconds; code, when set, is the check the server asks for.
 */
@Serializable
data class PingResponse(
    val serverTime: Long,
    val code: CheckRequestType? = null,
    val debugInfo: DebugInfo? = null,
)
