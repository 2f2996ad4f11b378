package tech.solnovia.dto

import kotlinx.serialization.Serializable

/**
 * jobId is null when the server did not start a job; debugInfo then says why.
 */
@Serializable
data class ForceCheckInitResponse(
    val jobId: String? = null,
    val debugInfo: DebugInfo,
)
