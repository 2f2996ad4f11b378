package tech.solnovia.dto

import kotlinx.serialization.Serializable

/**
 * Decoding fails unless the input has debugInfo, since it has no default.
 */
@Serializable
data class ApiResponse(
    val debugInfo: DebugInfo
)
