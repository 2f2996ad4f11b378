package tech.solnovia.sdk

import com.seldanex.run.AppHost
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.solnovia.backend.BackendSettings
import tech.solnovia.dto.MetricType
import tech.solnovia.sdk.CheckResponseStatus.ALLOWED

@RunWith(RobolectricTestRunner::class)
class SessionApiTest {
    // Issue 5 jobs 3 and 7: the session API through apiInstance; session settings reach the requests, metrics go split.
    @Test
    fun sessionApi() {
        val host = AppHost(BackendSettings()) {}
        host.start()
        try {
            host.grantLocation()
            host.deliverLocation(40.22, -74.76, 8f)
            host.setWifi(Json.parseToJsonElement("""[{"ssid": "cafe", "bssid": "00:11:22:33:44:55", "level": -55}]""").jsonArray)
            val api = XpointSdk.apiInstance as XpointSdkExtendedApi
            val backend = host.backend
            // No default session exists until one is created.
            assertNull(api.defaultSession())
            api.suitableJurisdictionArea("demo", null)
            val s = api.session("demo", "u1")
            s.jurisdictionArea(XpointSdkApi.JurisdictionArea("NJ", "New Jersey")).customData("cd1")
            s.webVersion("w1")
            s.userAgent("ua1")
            // Stored with source "external" and coordinates scaled by 1e6: 40.3 → "40300000".
            s.additionalGps(40.3, -74.5, 5.0, System.currentTimeMillis())
            val r = s.checker().check(true)
            assertEquals(ALLOWED, r.status)
            assertTrue(backend.rows("gps").any { it.str("source") == "external" && it.str("latitude") == "40300000" })
            // Metrics are sent after the check returns, so wait until both the legacy and the
            // auxiliary request have arrived.
            host.idleUntil(10_000) { backend.metrics.isNotEmpty() && backend.auxMetrics.isNotEmpty() }
            assertTrue(backend.lastUserAgent!!.endsWith(" ua1"))
            val legacy = backend.metrics.single().jsonObject
            assertEquals(r.requestID, legacy.str("checkRequestId"))
            val legacyTypes = legacy["metrics"]!!.jsonArray.map { MetricType.valueOf(it.str("metric")!!) }
            // The legacy request carries only types marked isLegacy.
            assertTrue(legacyTypes.isNotEmpty() && legacyTypes.all { it.isLegacy })
            val aux = backend.auxMetrics.single().jsonObject
            val auxTypes = aux["types"]!!.jsonArray.map { MetricType.valueOf(it.jsonPrimitive.content) }
            // The auxiliary request carries every legacy type plus the route and area timings.
            assertTrue(auxTypes.containsAll(legacyTypes + MetricType.ROUTE_SEND_TIME + MetricType.JURISDICTION_AREA_CHECK_TIME))
            val info = aux["clientInfo"]!!.jsonObject
            assertEquals(listOf(r.requestID, "cd1", "w1", "NJ"), listOf(info.str("requestId"), info.str("customData"),
                info["systemInfo"]!!.str("xpintSdkVersion"), info["jurisdictionArea"]!!.str("id")))
            assertEquals(r, XpointSdk.instance.checkResultFlow.value)
            assertEquals("Verification Complete", XpointSdk.instance.infoFlow.value.second)

            val d = api.defaultSession("demo", "u2")
            assertEquals("u2", api.defaultSession()!!.userId())
            val results = CopyOnWriteArrayList<CheckResult>()
            var scheduled = 0
            val pc = d.periodicChecker().timeout(600_000)
            // The first callback counts scheduled checks; the second receives results.
            pc.start({ scheduled++ }, { results += it })
            host.idleUntil(20_000) { results.any { it.status == ALLOWED } }
            assertTrue(pc.isActive && scheduled > 0)
            assertEquals(ALLOWED, pc.lastResult().status)
            assertEquals("u2", api.sessionById(d.sessionId())!!.userId())
            val later = CopyOnWriteArrayList<CheckResult>()
            pc.resultCallback { later += it }
            // Replacing the default session stops the old periodic checker, which sends one IDLE
            // result to its current callback.
            api.defaultSessionWithId("demo", "u5", "s-5")
            assertFalse(pc.isActive)
            assertEquals(listOf(CheckResponseStatus.IDLE), later.map { it.status })
            assertEquals("s-5", api.defaultSession()!!.sessionId())
            api.sessionById("s-5")!!.deleteSession()
            assertNull(api.sessionById("s-5"))

            val e = api.externalSession("demo", "u3", "ext-1")
            e.periodicChecker().start { }
            host.idleUntil(20_000) { e.periodicChecker().isActive }
            // Only the external session is still active.
            assertEquals(listOf("ext-1"), api.activeSessions().map { it.sessionId() })
            api.stop()
            // stop() ends every session and its periodic checker.
            assertTrue(api.activeSessions().isEmpty())
            assertFalse(e.periodicChecker().isActive)
        } finally {
            host.stop()
        }
    }

    private fun kotlinx.serialization.json.JsonElement.str(key: String) = (this as JsonObject)[key]?.jsonPrimitive?.content
}
