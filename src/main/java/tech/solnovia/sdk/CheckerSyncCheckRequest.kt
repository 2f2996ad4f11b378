package tech.solnovia.sdk

import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.CancellationException

import tech.solnovia.dto.LocationCheckRequest

internal class CheckerSyncCheckRequest(
    private val checker: Checker,
    private val session: Session,
    private val checkRequest: LocationCheckRequest,
) {

    /**
     * Exceptions from the request or its conversion come back as a failed Result instead of being
     * thrown; a cancellation is thrown on.
     */
    suspend operator fun invoke(): Result<Pair<CheckResult, Duration>> =
        runCatching {
            // The measured time covers both the request and the toResult conversion.
            val timer = TimeSource.Monotonic.markNow()
            val result =
                checker.xpointApi.locationCheck(session, checkRequest)
                    .toResult()

            val duration = timer.elapsedNow()
            Pair(result, duration)
        }.onFailure { if (it is CancellationException) throw it }

}
