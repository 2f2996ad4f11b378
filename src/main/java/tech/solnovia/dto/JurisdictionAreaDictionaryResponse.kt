package tech.solnovia.dto

import kotlinx.serialization.Serializable

/**
 * A missing list decodes as empty rather than null.
 */
@Serializable
data class JurisdictionAreaDictionaryResponse(
    val areas: List<JurisdictionArea> = emptyList(),
    val debugInfo: DebugInfo? = null,
)
