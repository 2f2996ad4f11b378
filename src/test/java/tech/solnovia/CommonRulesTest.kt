package tech.solnovia

import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Test

class CommonRulesTest {
    // compareAndSwap returns the old value and swaps only when it matches.
    @Test
    fun compareAndSwapSwapsOnlyOnMatch() {
        val ref = AtomicReference("a")
        assertEquals("a", ref.compareAndSwap("a", "b"))
        assertEquals("b", ref.value)
        // Expected "a" no longer matches, so the found "b" comes back and nothing changes.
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

}
