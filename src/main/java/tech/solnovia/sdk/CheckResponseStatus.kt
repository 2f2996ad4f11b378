/*
 * States of a check response; only ALLOWED makes allowed true.
 */
package tech.solnovia.sdk

@ObfuscateClass
enum class CheckResponseStatus {
    IDLE,
    WAITING,
    ALLOWED,
    DENIED;

    val allowed: Boolean
        get() = this == ALLOWED
}
