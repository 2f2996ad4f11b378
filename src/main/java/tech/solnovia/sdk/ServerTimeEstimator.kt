package tech.solnovia.sdk

import tech.solnovia.AtomicReference

/**
 * Estimates how far the server clock is ahead of the device clock, from the ping round trips.
 */
internal class ServerTimeEstimator {
    /**
     * Zero until the first ping, so server time equals device time.
     */
    private val differenceRef = AtomicReference(0L)

    /**
     * The server is taken to have read its clock halfway through the round trip.
     */
    fun estimateDifference(serverTime: Long, startTime: Long, endTime: Long) {
        // Start 1000, end 1200, server 5000: midpoint 1100, difference 3900.
        differenceRef.value = serverTime - (startTime + endTime) / 2
    }

    fun serverTime(deviceTime: Long): Long = deviceTime + differenceRef.value
}
