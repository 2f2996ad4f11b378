/*
 * Serializable record pairing one collected data type with its list of collection error messages.
 */
package tech.solnovia.dto

import kotlinx.serialization.Serializable
import tech.solnovia.sdk.CollectedDataType

@Serializable
data class DataCollectionErrors(
    val type: CollectedDataType,
    val errors: List<String>
)
