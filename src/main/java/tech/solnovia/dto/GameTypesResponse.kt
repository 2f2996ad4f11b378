package tech.solnovia.dto

import kotlinx.serialization.Serializable
import tech.solnovia.sdk.GameType

/**
 * A missing list decodes as empty, so callers need no null check.
 */
@Serializable
data class GameTypesResponse(
    val gameTypes: List<GameType> = emptyList(),
    val debugInfo: DebugInfo? = null,
)
