package tech.solnovia.dto

import kotlinx.serialization.Serializable

/**
 * Without a brand every area of the client is asked for.
 */
@Serializable
data class JurisdictionAreaDictionaryRequest(
    val clientBrand: String? = null,
)
