package tech.solnovia.dto

import kotlinx.serialization.Serializable

/**
 * The locations are in micro-degrees, as GpsItem holds them.
 */
@Serializable
data class JurisdictionAreaRequest(
    val clientInfo: ClientInfo,
    val gpsLocations: List<GpsItem>,
)
