/*
 * Collects metric items into an immutable list held in an AtomicReference; retrieve hands back the
 * current batch and resets the list to empty. The measure helpers time a suspending or plain block
 * with the injected clock. They record an item only after the block returns normally, so a block
 * that throws adds nothing. Every update reads the whole list and stores a new one.
 */
package tech.solnovia.sdk

import tech.solnovia.AtomicReference
import tech.solnovia.dto.MetricItem
import tech.solnovia.dto.MetricType

class MetricCollector(
    private val currentTimeMillis: () -> Long,
) {
    private val items: AtomicReference<List<MetricItem>> = AtomicReference(emptyList())

    fun retrieve(): List<MetricItem> {
        return items.value.also { items.value = emptyList() }
    }

    suspend fun <T> measureTime(metricType: MetricType, block: suspend () -> T): T {
        val start = currentTimeMillis()
        val result = block.invoke()
        measureDurationTillNow(metricType, start)
        return result
    }

    fun <T> measureTimeA(metricType: MetricType, block: () -> T): T {
        val start = currentTimeMillis()
        val result = block.invoke()
        measureDurationTillNow(metricType, start)
        return result
    }

    fun measureDurationTillNow(metricType: MetricType, start: Long) {
        val timestamp = currentTimeMillis()
        // The timestamp is read one clock call before the duration's end, so it can be slightly
        // earlier than that end.
        items.value = items.value + MetricItem(
            metricType,
            currentTimeMillis() - start,
            timestamp,
        )
    }

    fun addMeasurement(metricType: MetricType, milliseconds: Long) {
        val timestamp = currentTimeMillis()
        items.value = items.value + MetricItem(
            metricType,
            milliseconds,
            timestamp,
        )
    }
}
