package tech.solnovia.sdk

import kotlin.time.Duration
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
        val sdk = object : CommonSdk(object : CommonSdkServices {
            override val environment: Environment = f.env
            override val xpointApi = f.api
            override val currentTimeMillis = { f.now }
            override val delayWrapper: suspend (Duration) -> Unit = {}
            override val clientConfigService: ClientConfigService? = null
        }) {}
        val count = { name: String -> f.calls.count { it == name } }
        repeat(2) { sdk.availableJurisdictionAreas("k") }
        assertEquals(listOf(1, 1), listOf(count("resolveRoutedEnvironment"), count("jurisdictionAreaDictionary")))
        f.now += 30_000
        sdk.availableJurisdictionAreas("k")
        assertEquals(1, count("jurisdictionAreaDictionary"))
        repeat(2) { assertEquals("http://h", sdk.host("k")) }
        assertEquals(2, count("resolveRoutedEnvironment"))
        f.now += 30_000
        sdk.availableJurisdictionAreas("k")
        assertEquals(2, count("jurisdictionAreaDictionary"))
    }
}
