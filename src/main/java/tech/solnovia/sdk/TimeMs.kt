package tech.solnovia.sdk

/**
 * A point in time or a span in epoch milliseconds.
 */
typealias TimeMs = Long
