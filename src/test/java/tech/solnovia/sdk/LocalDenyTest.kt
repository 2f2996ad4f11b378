package tech.solnovia.sdk

import com.seldanex.run.AppHost
import java.io.File
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.solnovia.backend.BackendSettings
import tech.solnovia.dto.ClientInfo
import tech.solnovia.dto.ClientSideDenyRequest
import tech.solnovia.dto.DeviceInfo
import tech.solnovia.dto.SystemInfo

@RunWith(RobolectricTestRunner::class)
class LocalDenyTest {
    // Issue 5 job 5: stored denies are resent at start (409 dropped, a failed one kept); a timeout deny is reported, and kept as <requestId>.str when the report fails.
    @Test
    fun localDenies() {
        val host = AppHost(BackendSettings()) {}
        host.start()
        try {
            val b = host.backend
            val dir = host.app.filesDir
            // Writes a 5010 deny as <name>.str in the app's files directory, addressed to the
            // given server URL.
            fun store(name: String, id: String, url: String) = File(dir, "$name.str").writeText(Json.encodeToString(ClientSideDeny("demo",
                ClientSideDenyRequest("r", 0, ClientInfo("s0", id, "u", "d", SystemInfo("ANDROID", null, null, null),
                    DeviceInfo("m", "d", "15", 35), null, null), 0, 5010), EnvironmentType.PROD, url)))
            store("a", "id-a", b.baseUrl)
            // a and b share request id id-a; both files go, yet the backend keeps one entry for
            // that id.
            store("b", "id-a", b.baseUrl)
            // Port 1 is unreachable, so c's resend fails and its file stays.
            store("c", "id-c", "http://localhost:1")
            val sdk = XpointSdk.instance
            val others = { dir.list()!!.filter { it.endsWith(".str") && it != "c.str" } }
            // Waits only for the files that can be delivered; c.str is expected to remain.
            host.idleUntil(10_000) { others().isEmpty() }
            assertEquals(listOf("c.str"), dir.list()!!.filter { it.endsWith(".str") })
            assertEquals(setOf("id-a"), b.missingResults().keys)
            host.grantLocation()
            host.deliverLocation(40.22, -74.76, 8f)

            val s1 = sdk.session("demo", "u1")
            val id1 = s1.sessionId()
            // With a 1500 ms timeout and no further calls, the session times out and its 5010 deny
            // is reported.
            s1.periodicChecker().timeout(1500).start { }
            host.idleUntil(20_000) { b.missingResults().size == 2 }
            assertEquals(5010, b.missingResults().values.single { it.clientInfo.sessionId == id1 }.errorCode)

            val s2 = sdk.session("demo", "u2")
            // The long timeout keeps s2 running until it is cut to 1 ms after the backend stops.
            val pc = s2.periodicChecker().timeout(600_000)
            var results = 0
            pc.start { results++ }
            host.idleUntil(30_000) { results > 0 }
            // With the backend down, the timeout deny cannot be reported and is written to a file
            // instead.
            b.stop()
            pc.timeout(1)
            host.idleUntil(10_000) { others().isNotEmpty() }
            val file = others().single()
            val deny = Json.decodeFromString<ClientSideDeny>(File(dir, file).readText())
            assertEquals("${deny.request.clientInfo.requestId}.str", file)
            assertEquals(s2.sessionId() to 5010, deny.request.clientInfo.sessionId to deny.request.errorCode)
            assertTrue(File(dir, "c.str").exists())
        } finally {
            host.stop()
        }
    }
}
