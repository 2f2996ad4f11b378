package tech.solnovia.sdk

import com.seldanex.run.AppHost
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.solnovia.backend.AreaSettings
import tech.solnovia.backend.BackendSettings
import tech.solnovia.backend.ClientSettings
import tech.solnovia.sdk.XpointSdkApi.JurisdictionArea
import tech.solnovia.sdk.XpointSdkApi.JurisdictionAreas

@RunWith(RobolectricTestRunner::class)
class LookupsTest {
    // Issue 5 jobs 4 and 6: lookups and their caches (a failed lookup on its own thread is thrown to the caller);
    // connection status only on change, reconnect after an error.
    @Test
    fun lookups() {
        val pa = AreaSettings("PA", "Pennsylvania", 39.7, 42.3, -80.6, -74.7, listOf(GameType("poker", "Poker")))
        val host = AppHost(BackendSettings(clients = listOf(ClientSettings(brands = mapOf("casino" to listOf("NJ")))), areas = listOf(AreaSettings(), pa))) {}
        host.start()
        try {
            val sdk = XpointSdk.instance
            val api: XpointSdkExtendedApi = sdk
            // With no client key yet, the SDK settles in SLEEP_ERROR before the callback is
            // registered.
            host.idleUntil(15_000) { sdk.sdkStateFlow.value == SdkState.SLEEP_ERROR }
            val statuses = CopyOnWriteArrayList<Boolean>()
            api.connectionStatusCallback { statuses += it }
            sdk.updateClientKey("demo")
            sdk.reconnect()
            host.idleUntil(15_000) { sdk.sdkStateFlow.value == SdkState.SLEEP_CONNECTED }
            assertTrue(api.isClientKeyValid("demo"))
            assertFalse(api.isClientKeyValid("nobody"))
            // For an unknown key this lookup throws, while the check at 256 only returns false.
            assertThrows(XpointSdkException::class.java) { sdk.suitableJurisdictionAreaTC("nobody", null) }
            assertFalse(api.isClientKeyValidUnsafe("nobody"))
            assertTrue(api.isClientKeyValidUnsafe("demo"))
            // One entry per change; repeated states are not reported.
            assertEquals(listOf(true, false, true), statuses)

            val calls = { path: String -> host.backend.requests.count { it == "POST /api/v1/$path" } }
            val nj = JurisdictionArea("NJ", "New Jersey")
            host.grantLocation()
            host.deliverLocation(40.22, -74.76, 8f)
            // Same key and brand twice: one server call; "casino" is a separate entry, hence 2
            // calls.
            repeat(2) { assertEquals(JurisdictionAreas(nj, listOf(pa.toApi())), api.suitableJurisdictionArea("demo", null)) }
            assertEquals(JurisdictionAreas(nj, emptyList()), api.suitableJurisdictionArea("demo", "casino"))
            assertEquals(2, calls("jurisdiction-areas/suitable"))
            // Results are cached under the (client key, brand) pair.
            assertNotNull(sdk.suitableAreasDurationHash["demo" to null])
            host.deliverLocation(34.05, -118.24, 8f)
            repeat(2) { assertNull(api.suitableJurisdictionArea("demo", "other")!!.preferableArea) }
            // A result without a preferable area is not served from cache: both lookups reach the
            // server, 2 → 4.
            assertEquals(4, calls("jurisdiction-areas/suitable"))
            repeat(2) {
                assertEquals(listOf(nj, pa.toApi()), api.availableJurisdictionAreas("demo"))
                assertEquals(listOf(nj), api.availableJurisdictionAreas("demo", "casino"))
            }
            // Four lookups, two requests: one per brand, the repeats come from cache.
            assertEquals(2, calls("jurisdiction-areas"))
            api.updateUserAgent("JS/1.0")
            repeat(2) {
                assertEquals(listOf(GameType("sports", "Sports")), api.availableGameTypes("demo", "casino", nj))
                assertEquals(listOf(GameType("poker", "Poker")), api.availableGameTypes("demo", null, pa.toApi()))
            }
            assertEquals(2, calls("game-types"))
            // The set user agent is appended after a space to the SDK's own.
            assertTrue(host.backend.lastUserAgent!!.endsWith(" JS/1.0"))
            assertEquals(host.backend.baseUrl, api.host("demo"))
        } finally {
            host.stop()
        }
    }

    private fun AreaSettings.toApi() = JurisdictionArea(id, name)
}
