/*
 * Accumulates timing metrics for one check and turns them into a MetricRequest. Each start method
 * stores a timestamp from the injected clock, and its finish counterpart records the time elapsed
 * since then. A finish call must therefore follow its start, or requireNotNull throws.
 * Force-result durations are kept as attempts and are only summarised into a count and an average
 * when build runs. Other durations, and merged items, go straight into the item list.
 */
package tech.solnovia.sdk

import tech.solnovia.dto.ClientInfo
import tech.solnovia.dto.MetricItem
import tech.solnovia.dto.MetricRequest
import tech.solnovia.dto.MetricType

internal class MetricBuilder(
    private val currentTimeMillis: () -> Long,
) {
    private var start: Long? = currentTimeMillis()
    private var initForce: Long? = null
    private var forceResult: Long? = null

    private val attempts: MutableList<Long> = mutableListOf()
    private val items: MutableList<MetricItem> = mutableListOf()

    fun finish(
        sessionStartTimestamp: Long?,
    ) {
        items += MetricItem(
            MetricType.FULL_TIME,
            currentTimeMillis() - requireNotNull(start),
        )
        // Time to first check is recorded only when a session start timestamp is known.
        sessionStartTimestamp?.let {
            items += MetricItem(
                MetricType.TIME_TO_FIRST_CHECK,
                value = currentTimeMillis() - sessionStartTimestamp,
            )
        }
    }

    fun initForceStart() {
        this.initForce = currentTimeMillis()
    }

    fun initForceFinish() {
        items += MetricItem(
            metric = MetricType.INIT_REQUEST_RESPONSE_TIME,
            value = currentTimeMillis() - requireNotNull(initForce)
        )
    }

    fun forceResultStart() {
        forceResult = currentTimeMillis()
    }

    fun forceResultFinish() {
        attempts += (currentTimeMillis() - requireNotNull(forceResult))
    }

    fun merge(metrics: List<MetricItem>) {
        this.items.addAll(metrics)
    }

    fun build(checkRequestId: String, clientInfo: ClientInfo, metrics: List<MetricItem>): MetricRequest {
        // With no recorded attempts, the attempt metrics are left out; the passed metrics are
        // always added.
        if (attempts.size > 0) {
            this.items += MetricItem(MetricType.NUM_OF_ATTEMPTS, attempts.size.toLong())
            // average() gives a Double that toLong truncates: attempts of 100 and 251 ms average
            // 175.5 and are sent as 175.
            this.items += MetricItem(MetricType.AVERAGE_FORCE_RESULT_TIME, attempts.average().toLong())
        }
        this.items.addAll(metrics)
        return MetricRequest(
            checkRequestId,
            clientInfo,
            items,
        )
    }
}
