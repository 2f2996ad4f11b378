package tech.solnovia.dto

import kotlinx.serialization.Serializable

/**
 * Serialized by name, so renaming a constant changes the wire value. Only COMPLETED comes with
 * data.
 */
@Serializable
enum class ForceCheckStatus {
    IN_PROGRESS,
    COMPLETED,
    FAILED
}
