package tech.solnovia.sdk

import co.touchlab.kermit.KotlinLogging
import co.touchlab.kermit.LogWriter
import co.touchlab.kermit.Severity
import com.seldanex.run.AppHost
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.solnovia.backend.BackendSettings
import tech.solnovia.data.WifiScanReceiver

@RunWith(RobolectricTestRunner::class)
class XpointSdkStartTest {
    // Job 1: start, key via routing; location requests (logged as failing, no Play services) follow permission and doOnNoActiveSessions.
    @Test
    fun startSubscribesAndConnects() {
        val host = AppHost(BackendSettings(), {}).apply { start() }
        val requests = CopyOnWriteArrayList<String>()
        // Keeps only warnings about location requests, so their count is the number of requests
        // that went out.
        KotlinLogging.initLoggers(Severity.Warn, object : LogWriter() {
            override fun log(severity: Severity, message: String, tag: String, throwable: Throwable?) {
                if ("Location updates request" in message) requests += message
            }
        })
        try {
            val sdk = XpointSdk.init("sn-key", InMemoryConfigurationProvider("demo", "u1", "{}", "casino"))
            assertEquals(listOf("sn-key", "demo", "u1", "{}", "casino"), listOf(XpointSdk.storedSafetyNetApiKey,
                sdk.clientReference.value, sdk.userIdReference.value, sdk.customDataReference.value, sdk.logSubmitter.clientBrand))
            val wifiReceivers = { shadowOf(host.app).registeredReceivers.count { it.broadcastReceiver is WifiScanReceiver } }
            // init alone registers exactly one Wi-Fi receiver.
            assertEquals(1, wifiReceivers())
            host.idleUntil(10_000) { sdk.sdkStateFlow.value == SdkState.LOGGED_CONNECTED }
            assertEquals(SdkState.LOGGED_CONNECTED, sdk.sdkStateFlow.value)
            assertTrue("GET /api/v1/routing" in host.backend.requests)
            // Without the location permission, no request goes out even once connected.
            assertEquals(0, requests.size)

            host.grantLocation()
            // Two checks in a row must still give a single request.
            sdk.checkIfInitiated()
            sdk.checkIfInitiated()
            host.idleUntil(5_000) { requests.isNotEmpty() }
            // A further 300 ms, so that a late second request would still be counted.
            host.idleUntil(300)
            assertEquals(1, requests.size)

            // After doOnNoActiveSessions, the next check requests again.
            sdk.doOnNoActiveSessions()
            sdk.checkIfInitiated()
            host.idleUntil(5_000) { requests.size > 1 }
            assertEquals(2, requests.size)

            // An unknown client key must end in LOGGED_ERROR once start runs again.
            sdk.updateClientKey("unknown")
            sdk.start({}, {})
            host.idleUntil(10_000) { sdk.sdkStateFlow.value == SdkState.LOGGED_ERROR }
            assertEquals(SdkState.LOGGED_ERROR, sdk.sdkStateFlow.value)
        } finally {
            host.stop()
        }
    }
}
