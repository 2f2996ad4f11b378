/*
 * Splits a MetricRequest's metrics into AuxMetricsRequest's parallel lists and keeps its
 * clientInfo.
 */
@file:JvmName("AuxMetricsRequestKt")

package tech.solnovia.dto

fun MetricRequest.toAuxMetricsRequest(): AuxMetricsRequest? {
	// Empty metrics give null, not a request with empty lists.
	return if (metrics.isEmpty()) {
		null
	} else {
		AuxMetricsRequest(
			types = metrics.map { it.metric },
			values = metrics.map { it.value },
			timestamps = metrics.map { it.timestamp },
			clientInfo = clientInfo
		)
	}
}
