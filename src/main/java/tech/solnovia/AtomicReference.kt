package tech.solnovia

/**
 * Thread-safe holder of one value.
 */
class AtomicReference<T>(value: T) {
    /**
     * Reads and writes go straight to the java.util.concurrent holder; only compareAndSwap adds
     * logic.
     */
    private val reference = java.util.concurrent.atomic.AtomicReference(value)

    var value: T
        get() = reference.get()
        set(value) = reference.set(value)

    /**
     * Sets new only while the held value equals expected, atomically. Returns the value held before
     * the call, so the swap happened when the result equals expected.
     */
    fun compareAndSwap(expected: T, new: T): T {
        // Equality decides whether to swap. The identity compareAndSet against the value just read
        // only fails if another writer got in, and the loop then reads again.
        while (true) {
            val current = reference.get()
            if (current != expected) return current
            if (reference.compareAndSet(current, new)) return current
        }
    }
}
