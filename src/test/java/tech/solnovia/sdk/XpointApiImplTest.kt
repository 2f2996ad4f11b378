package tech.solnovia.sdk

import android.os.SystemProperties
import io.ktor.client.plugins.ResponseException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.solnovia.backend.Backend
import tech.solnovia.backend.BackendSettings
import tech.solnovia.dto.ClientInfo
import tech.solnovia.dto.ClientSideDenyRequest
import tech.solnovia.dto.DeviceInfo
import tech.solnovia.dto.JurisdictionAreaDictionaryRequest
import tech.solnovia.dto.SystemInfo

@RunWith(RobolectricTestRunner::class)
class XpointApiImplTest {

    // Routing/fallback via debug.xpoint.backend, user agent on every request, status to exception, Boolean calls never throw.
    @Test
    fun apiRulesAgainstBackend() = runBlocking {
        val backend = Backend(BackendSettings())
        val url = backend.start()
        // Set before XpointApiImpl is created, so no call of it can go out ahead of the local
        // backend's address.
        SystemProperties.set("debug.xpoint.backend", url)
        val api = XpointApiImpl()
        api.setUserAgent("ua-test/1")
        try {
            // Resolving the PROD routing URL must give an address on the local backend, not the
            // real service.
            assertTrue(api.resolveRoutedEnvironment("demo", EnvironmentType.PROD.routingServiceURL)!!.contains(url))
            assertEquals("ua-test/1", backend.lastUserAgent)

            val info = ClientInfo("s1", "r1", "u1", "d1", SystemInfo("android", "15", null, null),
                DeviceInfo("m", "d", "15", 35), null, null)
            val deny = ClientSideDenyRequest("timeout", 60, info, 1L, 4001)
            api.setUserAgent("ua-test/2")
            // The agent set just before this call is the one sent, not the one set at creation.
            api.submitMissingResult("demo", deny, url)
            assertEquals("ua-test/2", backend.lastUserAgent)
            // Client "nobody" is refused with 403, which counts as neither a conflict nor
            // not-found.
            val refused = runCatching { api.jurisdictionAreaDictionary("nobody", JurisdictionAreaDictionaryRequest(), url) }
                .exceptionOrNull() as ResponseException
            assertEquals(403, refused.response.status.value)
            assertFalse(refused.isHTTPConflictError() || refused.isNotFoundException())

            api.setUserAgent("ua-test/3")
            assertTrue(api.shouldSendLogs("qa_demo", "d1", null, "u1", "android"))
            assertEquals("ua-test/3", backend.lastUserAgent)
        } finally {
            backend.stop()
        }
        // With the backend stopped, both Boolean calls must give false rather than throw.
        assertFalse(api.shouldSendLogs("demo", "d1", null, "u1", "android"))
        assertFalse(api.sendLogs("c".encodeToByteArray(), "demo", "d1", null, "u1", "android"))
    }
}
