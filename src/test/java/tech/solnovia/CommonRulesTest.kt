package tech.solnovia

import kotlin.concurrent.thread
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class CommonRulesTest {
    // compareAndSwap returns the old value and swaps only when it matches.
    @Test
    fun compareAndSwapSwapsOnlyOnMatch() {
        val ref = AtomicReference("a")
        assertEquals("a", ref.compareAndSwap("a", "b"))
        assertEquals("b", ref.value)
        assertEquals("b", ref.compareAndSwap("a", "c"))
        assertEquals("b", ref.value)
    }

    // Concurrent CasMap updates lose no write.
    @Test
    fun casMapUpdatesAreAtomic() {
        val map = CasMap<String, Int>()
        (1..4).map { thread { repeat(2000) { map.update { m -> m + ("n" to (m["n"] ?: 0) + 1) } } } }.forEach { it.join() }
        assertEquals(8000, map["n"])
    }

    // getOrPutExpiring reuses a value younger than ttl and reloads it after.
    @Test
    fun getOrPutExpiringReloadsAfterTtl() = runBlocking {
        val cache = CasMap.forCache<String, Pair<Int, Long>>()
        var now = 1_000L
        var loads = 0
        val get = suspend { cache.getOrPutExpiring("k", 1.seconds, { now }) { ++loads } }
        assertEquals(1, get())
        now += 999
        assertEquals(1, get())
        now += 1
        assertEquals(2, get())
        assertEquals(2, get())
        assertEquals(1, cache.getOrPutExpiring("other", 1.seconds, { now }) { 1 })
    }
}
