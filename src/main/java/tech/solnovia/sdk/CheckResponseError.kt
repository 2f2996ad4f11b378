/*
 * Serializable error with a code and description; shortSummary defaults to empty.
 */
package tech.solnovia.sdk

import kotlinx.serialization.Serializable

@Serializable
data class CheckResponseError(
    val code: Int,
    val description: String,
    val shortSummary: String = "",
)
