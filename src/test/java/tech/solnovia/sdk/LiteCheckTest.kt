package tech.solnovia.sdk

import com.seldanex.run.AppHost
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.solnovia.backend.AreaSettings
import tech.solnovia.backend.BackendSettings
import tech.solnovia.backend.ClientSettings
import tech.solnovia.sdk.CheckResponseStatus.ALLOWED

@RunWith(RobolectricTestRunner::class)
class LiteCheckTest {
    // Issue 5 job 2: with border-cross-check an area deny (PA) asks for the preferable area (NJ) and checks again there.
    @Test
    fun liteCheck() {
        val features = buildJsonObject { put("check-api-v2", "true"); put("border-cross-check", "true") }
        val pa = AreaSettings("PA", "Pennsylvania", 39.7, 42.3, -80.6, -74.7)
        // The location below, longitude -74.5, is east of PA's -74.7 limit, so the check in PA is
        // denied.
        val host = AppHost(BackendSettings(clients = listOf(ClientSettings(features = features)), areas = listOf(AreaSettings(), pa))) {}
        host.start()
        try {
            val count = { path: String -> host.backend.requests.count { it == "POST /api/$path" } }
            host.grantLocation()
            host.deliverLocation(40.22, -74.5, 8f)
            val s = XpointSdk.instance.session("demo", "l1").jurisdictionArea(XpointSdkApi.JurisdictionArea("PA", "Pennsylvania"))
            assertEquals(ALLOWED, s.checkerLite().check().status)
            // Two checks: the denied one in PA and the repeat in the suggested area, with one
            // suitable-area lookup between them.
            assertEquals(listOf(2, 1), listOf(count("v2/check"), count("v1/jurisdiction-areas/suitable")))
            // The session's area is replaced by the suggested one.
            assertEquals("NJ", s.jurisdictionArea()!!.id)
        } finally {
            host.stop()
        }
    }
}
