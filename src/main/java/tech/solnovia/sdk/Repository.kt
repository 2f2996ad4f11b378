/*
 * Defines a timestamped store of items and error strings that are replaced or appended, with a
 * default check for stale data.
 */
package tech.solnovia.sdk

import tech.solnovia.dto.Item
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal interface Repository<T : Item> {
    fun getItems(previousReadTimestamp: Long): Set<T>?
    fun getErrors(previousReadTimestamp: Long): Set<String>

    fun replace(items: Set<T>, timestamp: Long, error: String?)
    fun append(items: Set<T>, timestamp: Long, error: String?)

    fun getErrors(): Set<String>

    fun newestItemTimestamp(): Long

    fun isOutdated(currentTimestamp: Long, allowedDelay: Duration): Boolean {
        // Inclusive bound, e.g. newest 1000, current 61000 and a 60 s delay give exactly 60 s, so
        // it is outdated.
        return (currentTimestamp - newestItemTimestamp()).toDuration(DurationUnit.MILLISECONDS) >= allowedDelay
    }
}
