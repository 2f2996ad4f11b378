package tech.solnovia.dto

import kotlinx.serialization.Serializable

/**
 * Both strings are required and not nullable when decoding.
 */
@Serializable
data class DeviceInfo(
    val model: String,
    val device: String,
    val osVersion: String,
    val osApi: Int,
)
