package tech.solrero

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.solnovia.sdk.XpointSdk

@RunWith(RobolectricTestRunner::class)
class XpointLoginTest {
    // Issue 7 job 2: login clears the brand; SDK failures reject the promise (lite check, empty brand, unknown key).
    @Test
    fun login() {
        val js = Js()
        js.x("prepare", """["demo"]""")
        // Prepared but not logged in: even the unforced lite check rejects.
        assertTrue(js.x("liteCheck", "[false]").startsWith("rejected: Lite check failed: "))
        assertEquals("resolved: true", js.x("setBrand", """["casino"]"""))
        assertEquals("resolved: true", js.x("login", """["user-1", "{}"]"""))
        val status = XpointSdk.instance.getAppStatus().session
        // login leaves clientBrand null although setBrand succeeded before it.
        assertEquals(listOf("user-1", "demo", null), listOf(status.userId, status.clientKey, status.clientBrand))
        // An empty brand rejects instead of clearing the brand.
        assertTrue(js.x("setBrand", """[""]""").startsWith("rejected: Failed to update client brand: "))
        // The unknown key does not stop logout; it fails only at login.
        js.x("prepare", """["unknown"]""")
        assertEquals("resolved: true", js.x("logout"))
        assertTrue(js.x("login", """["user-1", null]""").startsWith("rejected: Attempt to login failed: "))
    }
}
