package tech.solnovia.dto

import kotlinx.serialization.Serializable

/**
 * All three fields are required strings when decoding.
 */
@Serializable
data class SignLogsRequest(
    val clientKey: String,
    val deviceId: String,
    val fileName: String,
)
