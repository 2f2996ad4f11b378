package tech.solnovia.dto

/**
 * Phase of a check: the initial check or a recheck.
 */
enum class CheckPhase {
    /**
     * Order follows declaration, so ordinal-based comparisons treat INITIAL as earlier than
     * RECHECK.
     */
    INITIAL, RECHECK
}
