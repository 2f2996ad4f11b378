/*
 * Pairs a metric with a value, stamping the current time when no timestamp is supplied.
 */
package tech.solnovia.dto

import kotlinx.serialization.Serializable
import tech.solnovia.getCurrentTimestamp

@Serializable
data class MetricItem(
    val metric: MetricType,
    val value: Long,
    val timestamp: Long = getCurrentTimestamp()
)
