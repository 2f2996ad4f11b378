/*
 * A serializable metrics report, plus a way to build a copy that holds only its legacy metrics.
 */
package tech.solnovia.dto

import kotlinx.serialization.Serializable

@Serializable
data class MetricRequest(
    val checkRequestId: String,
    val clientInfo: ClientInfo,
    val metrics: List<MetricItem>,
)

/**
 * Keeps every other field, and returns null rather than an empty copy when no item is legacy.
 */
internal fun MetricRequest.toLegacyMetricsRequest(): MetricRequest? {
    return this.metrics
        .filter { it.metric.isLegacy }
        .takeIf { it.isNotEmpty() }
        ?.let { this.copy(metrics = it) }
}
