package tech.solnovia.dto

import kotlinx.serialization.Serializable

/**
 * Both fields lack defaults, so both must be present when decoding.
 */
@Serializable
data class ForceCheckStatusRequest(
    val jobId: String,
    val clientInfo: ClientInfo,
)
