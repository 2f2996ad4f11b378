package tech.solnovia.sdk

import kotlinx.serialization.Serializable

/**
 * Both fields are required when decoding, as neither has a default.
 */
@Serializable
data class GameType(
    val id: String,
    val name: String,
)
