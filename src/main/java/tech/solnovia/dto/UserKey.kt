package tech.solnovia.dto

import kotlinx.serialization.Serializable

/**
 * Only jurisdictionArea has a default, so clientBrand must be present when decoding, even as null.
 */
@Serializable
data class UserKey(
    val serialNumber: String,
    val userId: String,
    val clientBrand: String?,
    val jurisdictionArea: JurisdictionArea? = null,
)
