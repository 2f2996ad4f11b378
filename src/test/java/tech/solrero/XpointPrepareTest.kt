package tech.solrero

import com.seldanex.run.AppHost
import com.seldanex.run.CallPlayer
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.solnovia.backend.BackendSettings
import tech.solnovia.backend.ClientSettings
import tech.solnovia.sdk.XpointSdk

/** The JS side: starts the app through the run driver and calls its modules, counting checkResultChanged events. */
class Js(settings: BackendSettings = BackendSettings()) {
    val events = AtomicInteger()
    val host = AppHost(settings) { if (it.startsWith("event checkResultChanged")) events.incrementAndGet() }.apply { start() }
    private val player = CallPlayer(host) {}

    fun x(method: String, args: String = "[]") = call("Xpoint", method, args)
    fun bridge(method: String, args: String = "[]") = call("XpointModernBridge", method, args)
    /**
     * Only for methods taking a Promise: a call that returns directly, or one still pending after
     * 30 s, leaves result null and the !! throws.
     */
    fun call(module: String, method: String, args: String) =
        player.callModule(module, method, Json.parseToJsonElement(args).jsonArray).result!!
    /**
     * Returns done() itself, since idleUntil also returns once the timeout passes.
     */
    fun waitFor(done: () -> Boolean) = host.idleUntil(20_000, done).let { done() }
    /**
     * The tests treat this point as inside the backend's area and the next one as outside it;
     * accuracy is in metres.
     */
    fun inArea() = host.deliverLocation(40.22, -74.76, 8f)
    fun outside() = host.deliverLocation(34.05, -118.24, 8f)
}

@RunWith(RobolectricTestRunner::class)
class XpointPrepareTest {
    // Issue 7 job 1: the SDK calls reject before prepare; repeat forwards the key; events follow results.
    @Test
    fun prepare() {
        // Two known clients, so a second prepare can switch from one to the other.
        val js = Js(BackendSettings(clients = listOf(ClientSettings("demo"), ClientSettings("other"))))
        mapOf("login" to """["u", null]""", "setBrand" to """["b"]""", "logout" to "[]", "startWagering" to "[]",
            "stopWagering" to "[]", "checkResult" to "[]", "liteCheck" to "[true]").forEach { (method, args) ->
            assertEquals(method, "rejected: IllegalStateException: Prepare SDK first", js.x(method, args))
        }
        assertEquals("resolved: true", js.x("prepare", """["demo"]"""))
        assertEquals("demo", XpointSdk.instance.getAppStatus().session.clientKey)
        // A second prepare replaces the key rather than being ignored.
        assertEquals("resolved: true", js.x("prepare", """["other"]"""))
        assertEquals("other", XpointSdk.instance.getAppStatus().session.clientKey)
        // An event arrives after prepare alone, before any permission, location or login.
        assertTrue(js.waitFor { js.events.get() > 0 })
        val seen = js.events.get()
        js.host.grantLocation()
        js.inArea()
        js.x("login", """["u", null]""")
        assertTrue(js.x("liteCheck", "[true]").contains("status=ALLOWED"))
        assertTrue(js.waitFor { js.events.get() > seen })
    }
}
