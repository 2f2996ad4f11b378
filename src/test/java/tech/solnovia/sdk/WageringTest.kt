package tech.solnovia.sdk

import com.seldanex.run.AppHost
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.solnovia.backend.BackendSettings
import tech.solnovia.sdk.CheckResponseStatus.ALLOWED
import tech.solnovia.sdk.CheckResponseStatus.DENIED

@RunWith(RobolectricTestRunner::class)
class WageringTest {
    // Issue 5 job 1: the loop sends data, checks WAGERING_START first (ALLOWED + jwt inside); outside, a ping asks for the FORCE check that gives DENIED 4001; stop ends it.
    @Test
    fun wagering() {
        // A 120 s interval keeps interval checks out of the waits below.
        val host = AppHost(BackendSettings(nextCheckInterval = 120)) {}
        host.start()
        try {
            val b = host.backend
            host.grantLocation()
            host.deliverLocation(40.22, -74.76, 8f)
            val results = CopyOnWriteArrayList<CheckResult>()
            val pc = XpointSdk.instance.session("demo", "w1").periodicChecker()
            pc.start { results += it }
            host.idleUntil(30_000) { results.any { it.status == ALLOWED } && b.metrics.isNotEmpty() }
            // A JWT's base64url header starts with {", which always encodes to "ey".
            assertTrue(results.first { it.status == ALLOWED }.jwt!!.startsWith("ey"))
            // The loop's first check is WAGERING_START.
            assertEquals("WAGERING_START", b.metrics.first().jsonObject["clientInfo"]!!.jsonObject["requestType"]!!.jsonPrimitive.content)
            assertTrue(b.rows("gps").isNotEmpty() && b.rows("deviceinfo").isNotEmpty())
            // Move outside the area; only a ping-requested FORCE check will notice.
            host.deliverLocation(34.05, -118.24, 8f)
            host.idleUntil(40_000) { results.last().status == DENIED }
            assertEquals(4001, results.last().errors!!.single().code)
            // A deny does not stop the loop.
            assertTrue(pc.isActive)
            pc.stop()
            // Let requests already in flight finish before counting.
            host.idleUntil(1500)
            val work = { b.requests.count { it.contains("ping") || it.contains("check") } }
            val n = work()
            // No ping or check may follow stop during 12 s.
            host.idleUntil(12_000)
            assertEquals(n, work())
            assertFalse(pc.isActive)
        } finally {
            host.stop()
        }
    }
}
