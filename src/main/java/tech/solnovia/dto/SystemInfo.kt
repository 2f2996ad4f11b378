package tech.solnovia.dto

import kotlinx.serialization.Serializable

/**
 * The property names are the JSON keys, so a rename changes the wire format.
 */
@Serializable
data class SystemInfo(
    val platform: String,
    val systemVersion: String?,
    val xpintSdkVersion: String?,
    val implementationSdkVersion: String?,
)
