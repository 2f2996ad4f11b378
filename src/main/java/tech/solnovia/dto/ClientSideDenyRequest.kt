package tech.solnovia.dto

import kotlinx.serialization.Serializable

/**
 * A deny made on the device, reported to the server afterwards.
 */
@Serializable
data class ClientSideDenyRequest(
    val reason: String,
    val nextCheckInterval: Int,
    val clientInfo: ClientInfo,
    val timestamp: Long,
    val errorCode: Int,
)
