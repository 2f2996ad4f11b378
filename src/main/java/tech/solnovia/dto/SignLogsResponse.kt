package tech.solnovia.dto

import kotlinx.serialization.Serializable

/**
 * uploadUrl is where the named log file may be uploaded.
 */
@Serializable
data class SignLogsResponse(
    val uploadUrl: String,
    val debugInfo: DebugInfo? = null,
)
