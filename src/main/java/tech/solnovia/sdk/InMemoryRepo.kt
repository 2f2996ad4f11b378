/*
 * Holds items in memory as timestamped batches, each with an optional error. Every write swaps a
 * new frozen list into an atomic reference, and readers merge the batches stamped at or after a
 * given read time.
 */
package tech.solnovia.sdk

import co.touchlab.kermit.KLogging

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import tech.solnovia.AtomicReference
import tech.solnovia.freeze
import tech.solnovia.dto.Item

class InMemoryRepo<T : Item> : Repository<T> {

    companion object : KLogging() {
        /**
         * Five minutes, or 300000 ms: how far an older batch may lag behind a newly appended one
         * and still be kept.
         */
        val storingTimeout = 5.toDuration(DurationUnit.MINUTES).inWholeMilliseconds
    }

    data class DataWithTimestamp<T : Item>(val timestamp: Long, val data: Set<T>, val error: String? = null)

    private val reference = AtomicReference(listOf<DataWithTimestamp<T>>())
    private val newestItemTimestampRef = AtomicReference(0L)
    override fun newestItemTimestamp(): Long = newestItemTimestampRef.value

    override fun append(items: Set<T>, timestamp: Long, error: String?) {
        val newItem = DataWithTimestamp(timestamp, items, error)
        val oldValue = reference.value
        val oldItemsToStay = oldValue.filter {
            // only the old data not too old are to be kept
            timestamp < it.timestamp + storingTimeout && it.data.isNotEmpty()
        }
        val newValue = (oldItemsToStay + newItem).freeze()
        reference.value = newValue
        newestItemTimestampRef.value = newValue.maxOfOrNull { it.timestamp } ?: 0L
    }

    override fun replace(items: Set<T>, timestamp: Long, error: String?) {
        reference.value = listOf(DataWithTimestamp(timestamp, items, error)).freeze()
        // Unlike append, this takes the newest timestamp from the items themselves rather than
        // from the batch, and gives 0 for an empty set.
        newestItemTimestampRef.value = items.maxOfOrNull { it.timestamp } ?: 0L
    }

    override fun getItems(previousReadTimestamp: Long): Set<T>? {
        val result = mutableSetOf<T>()
        var dataFound = false
        reference.value.forEach {
            if (it.timestamp >= previousReadTimestamp) {
                result.addAll(it.data)
                dataFound = true
            }
        }
        // Null means no batch matched, while an empty set means the matching batches held no
        // items.
        return if (dataFound) {
            result.toSet()
        } else {
            null
        }
    }

    override fun getErrors(): Set<String> {
        return reference.value.mapNotNull { it.error }.toSet()
    }

    override fun getErrors(previousReadTimestamp: Long): Set<String> {
        return reference.value
            .filter { it.timestamp >= previousReadTimestamp }
            .mapNotNull { it.error }
            .toSet()
    }
}
