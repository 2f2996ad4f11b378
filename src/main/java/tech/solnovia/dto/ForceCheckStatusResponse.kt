package tech.solnovia.dto

import kotlinx.serialization.Serializable

/**
 * data is set once the job is COMPLETED; the jwt and the fields beside it then describe that result.
 */
@Serializable
data class ForceCheckStatusResponse(
    val jobStatus: ForceCheckStatus,
    val data: CheckStatus? = null,
    val jwt: String? = null,
    val userId: String? = null,
    val clientId: String? = null,
    val country: String? = null,
    val state: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val debugInfo: DebugInfo? = null,
)
