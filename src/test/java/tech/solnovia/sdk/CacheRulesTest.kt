package tech.solnovia.sdk

import kotlin.random.Random
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CacheRulesTest {
    // Routing config is cached for 30 s (ClientConfigServiceImpl), area lookups for JURISDICTION_CACHE_TIME (60 s), both by the SDK's clock.
    @Test
    fun cacheLifetimes() {
        val f = Fakes()
        // Services are handed in directly, so the SDK's cache clock is f.now and the test can move
        // it.
        val sdk = object : CommonSdk(object : CommonSdkServices {
            override val environment: Environment = f.env
            override val xpointApi = f.api
            override val currentTimeMillis = { f.now }
            // Delays return at once, so nothing here waits on real time.
            override val delayWrapper: suspend (Duration) -> Unit = {}
            override val clientConfigService: ClientConfigService? = null
        }) {}
        val count = { name: String -> f.calls.count { it == name } }
        // The second lookup is served from cache, so each API method is called once.
        repeat(2) { sdk.availableJurisdictionAreas("k") }
        assertEquals(listOf(1, 1), listOf(count("resolveRoutedEnvironment"), count("jurisdictionAreaDictionary")))
        // At 30 s the routing config has reached its lifetime, but the area dictionary is still
        // within its 60 s.
        f.now += 30_000
        sdk.availableJurisdictionAreas("k")
        assertEquals(1, count("jurisdictionAreaDictionary"))
        // Between the lookup at 30 s and these two host calls, the routing config is fetched
        // exactly once more.
        repeat(2) { assertEquals("http://h", sdk.host("k")) }
        assertEquals(2, count("resolveRoutedEnvironment"))
        // At 60 s the area dictionary has expired and is fetched again.
        f.now += 30_000
        sdk.availableJurisdictionAreas("k")
        assertEquals(2, count("jurisdictionAreaDictionary"))
    }

    // A config without "stand" falls back to the environment's default host; weighted hosts are drawn by their weights.
    @Test
    fun routingConfigRules() = runBlocking {
        val noStand = ClientConfig.parse("k", """{"features": {"ja-stand": ["http://down"]}}""", { _, _ -> false }, { 0L })
        assertEquals(EnvironmentType.PROD.defaultHostPrefix, noStand.getApiHost())
        assertEquals(EnvironmentType.PROD.defaultHostURL, noStand.selectApiForJASelection(1.seconds))
        // Draws are taken in order; nextBits is fixed at 0, so only nextDouble decides the picks.
        val draws = ArrayDeque(listOf(0.9, 0.1, 0.5))
        val random = object : Random() {
            override fun nextBits(bitCount: Int) = 0
            override fun nextDouble() = draws.removeFirst()
        }
        // c, a, b matches drawing without replacement by weight: 0.9 of total 4 is 3.6, inside c's
        // span 2–4; 0.1 of the remaining 2 is 0.2, inside a's span.
        val weighted = ClientConfig.parse("k", """{"features": {"stand": {"i": ["a", "b", "c"], "p": [1, 1, 2]}}}""", { _, _ -> true }, { 0L }, random)
        assertEquals(listOf("c", "a", "b"), weighted.getFeatureList("stand"))
    }
}
