package tech.solnovia.sdk

import co.touchlab.kermit.KLogging
import tech.solnovia.AtomicReference
import tech.solnovia.dto.DeviceInfo
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.measureTimedValue

abstract class Environment(
    val appName: String,
    val platform: String,
    val idType: String,
    val currentTimeMillis: () -> Long
) {
    companion object : KLogging()

    protected abstract suspend fun updateCoordinateInfo(
        workPeriod: Duration,
        metricCollector: MetricCollector,
        timeout: Duration
    )

    protected abstract suspend fun updateDeviceInfo(
        appScanNeeded: Boolean,
        metricCollector: MetricCollector,
    )

    abstract fun getDeviceInfo(): DeviceInfo

    val collectedData = CollectedData(currentTimeMillis)

    /**
     * Starts one hour in the past so that an update period of up to an hour already counts as
     * elapsed on first use.
     */
    private val deviceUpdatedAt = AtomicReference(currentTimeMillis() - 1.hours.inWholeMilliseconds)

    abstract fun init()

    abstract fun getAdId(): String

    abstract fun osVersion(): String

    abstract fun serialNumber(): String

    abstract fun setNetworkAvailabilityCallback(
        networkAvailabilityChanged: (Boolean) -> Unit
    ): Result<() -> Unit>

    protected val scheduleSendCallbackRef = AtomicReference<(() -> Unit)?>(null)

    open fun checkIfInitiated() {

    }

    open fun doOnNoActiveSessions() {

    }

    fun setScheduleSendCallback(scheduleSend: () -> Unit) {
        // Only the first callback is kept; later calls are ignored while one is set.
        if (scheduleSendCallbackRef.value == null) {
            scheduleSendCallbackRef.value = scheduleSend
        }
    }

    suspend fun updateCoordinateInfoIfNeeded(
        updateAnyway: Boolean,
        workPeriod: Duration,
        metricCollector: MetricCollector,
        timeout: Duration
    ) {
        // Skipped only when not forced and data was already collected within the work period.
        if ((updateAnyway.not()) && collectedData.isCollectedDuring(workPeriod)) {
            logger.d { "Updating coordinate info ignored" }
            return
        } else {
            logger.d { "Updating coordinate info" }
        }
        measureTimedValue {
            updateCoordinateInfo(
                workPeriod,
                metricCollector,
                timeout
            )
        }.run {
            logger.d { "Updating coordinate info finished in ${duration.inWholeSeconds} seconds" }
        }
    }

    suspend fun updateDeviceInfoIfNeeded(
        workPeriod: Duration,
        updateAnyway: Boolean,
        appScanNeeded: Boolean,
        metricCollector: MetricCollector,
    ) {
        val timeStamp = currentTimeMillis()
        // Strictly greater: an update exactly one work period later is still skipped unless
        // forced.
        if (((timeStamp - deviceUpdatedAt.value) > workPeriod.inWholeMilliseconds) or updateAnyway) {
            updateDeviceInfo(
                appScanNeeded,
                metricCollector,
            )
            // Stamped with the time taken before the update, and only after it returns; a throwing
            // update leaves the old time so the next call retries.
            deviceUpdatedAt.value = timeStamp
        }
    }

    open suspend fun actualizeGps(
        workPeriod: Duration,
        metricCollector: MetricCollector,
        timeout: Duration
    ) {
        // Always collects, unlike updateCoordinateInfoIfNeeded, which may skip.
        updateCoordinateInfo(
            workPeriod,
            metricCollector,
            timeout
        )
    }
}
