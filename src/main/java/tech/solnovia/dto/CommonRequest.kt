package tech.solnovia.dto

import kotlinx.serialization.Serializable

/**
 * A request body holding only the client info.
 */
@Serializable
data class CommonRequest(
    val clientInfo: ClientInfo,
)
