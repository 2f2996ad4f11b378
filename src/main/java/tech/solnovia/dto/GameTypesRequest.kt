package tech.solnovia.dto

import kotlinx.serialization.Serializable

/**
 * Without an area id the game types of every area of the client's brand are asked for.
 */
@Serializable
data class GameTypesRequest(
    val clientInfo: ClientInfo,
    val jurisdictionAreaId: String? = null,
)
