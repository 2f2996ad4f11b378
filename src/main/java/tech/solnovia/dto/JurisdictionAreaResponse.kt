package tech.solnovia.dto

import kotlinx.serialization.Serializable

/**
 * Response containing the preferred jurisdiction area and further candidate areas.
 */
@Serializable
data class JurisdictionAreaResponse(
    /** The preferred jurisdiction area, if any */
    val preferableArea: JurisdictionArea? = null,
    /** Other candidate jurisdiction areas */
    val candidateAreas: List<JurisdictionArea> = emptyList(),
    /** Optional debug information */
    val debugInfo: DebugInfo? = null
)
