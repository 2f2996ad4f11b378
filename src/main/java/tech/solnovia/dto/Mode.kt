package tech.solnovia.dto

import kotlinx.serialization.Serializable

/**
 * SDK for checks of the native SDK, VERIFY for checks made for a web client.
 */
@Serializable
enum class Mode {
    /**
     * Serialized by name, so a rename changes the value on the wire.
     */
    SDK,
    VERIFY
}
