package tech.solnovia.sdk

/**
 * A named piece of session work due at callTime; Actions keeps one action per name.
 */
internal data class Action(
    val name: String,
    val callTime: TimeMs,
    val callAction: suspend () -> Unit,
)
