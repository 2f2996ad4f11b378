package tech.solnovia

import kotlin.time.Duration

/**
 * Thread-safe map: readers get an immutable snapshot, writers swap in a new map by compare-and-swap.
 */
class CasMap<K, V> {
    /**
     * Starts empty; every write stores a new immutable map, never changing one already handed out.
     */
    private val reference = AtomicReference<Map<K, V>>(emptyMap())

    /**
     * The returned map is fixed; later writes do not show up in it.
     */
    fun snapshot(): Map<K, V> = reference.value

    /**
     * Replaces the map with the block's result; the block runs again if another writer got in first.
     */
    fun update(block: (Map<K, V>) -> Map<K, V>) {
        // The block may run several times under contention, so it must have no side effects.
        do {
            val current = reference.value
            val updated = block(current)
        } while (reference.compareAndSwap(current, updated) != current)
    }

    operator fun get(key: K): V? = snapshot()[key]

    /**
     * Each write copies the whole map, so a write costs time in proportion to the map's size.
     */
    operator fun set(key: K, value: V) = update { it + (key to value) }

    fun remove(key: K) = update { it - key }

    companion object {
        /**
         * A map for cached values, each stored with the time it was put (see getOrPutExpiring).
         */
        fun <K, V> forCache(): CasMap<K, V> = CasMap()
    }
}

/**
 * Returns the value stored under key while it is younger than ttl by clock; otherwise runs block
 * and stores its result with the current time.
 */
suspend fun <K, V> CasMap<K, Pair<V, Long>>.getOrPutExpiring(
    key: K,
    ttl: Duration,
    clock: () -> Long,
    block: suspend () -> V
): V {
    get(key)?.let { (value, storedAt) ->
        if (clock() - storedAt < ttl.inWholeMilliseconds) return value
    }
    // The time stored is read after block returns. Two callers that miss at once both run block,
    // and the later set wins.
    return block().also { set(key, it to clock()) }
}
