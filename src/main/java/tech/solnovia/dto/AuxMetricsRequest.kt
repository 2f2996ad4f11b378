/*
 * Serializable metrics payload in which types, values and timestamps are parallel lists with one
 * entry per metric.
 */
package tech.solnovia.dto

import kotlinx.serialization.Serializable

@Serializable
data class AuxMetricsRequest(
    val types: List<MetricType>,
    val values: List<Long>,
    val timestamps: List<Long>,
    val clientInfo: ClientInfo,
)
