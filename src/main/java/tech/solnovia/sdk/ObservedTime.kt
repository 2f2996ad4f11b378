package tech.solnovia.sdk

import tech.solnovia.AtomicReference

/**
 * The latest device time seen so far, to notice a device clock that was set back.
 */
internal object ObservedTime {
    private val latestRef = AtomicReference(0L)

    /**
     * False while now is earlier than the latest time seen; otherwise now becomes the latest.
     */
    fun isTimeIncreasing(now: Long): Boolean {
        while (true) {
            val latest = latestRef.value
            if (now < latest) return false
            // compareAndSwap returns the value it found; any other value means another thread
            // moved latest, so re-read and retry.
            if (latestRef.compareAndSwap(latest, now) == latest) return true
        }
    }
}
