package tech.solrero

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XpointLiteCheckTest {
    // Issue 7 job 4: liteCheck(true) asks the backend; liteCheck(false) returns a stored ALLOWED without a request.
    @Test
    fun liteCheck() {
        val js = Js()
        js.host.grantLocation()
        js.x("prepare", """["demo"]""")
        js.x("login", """["user-1", null]""")
        // The location is inside the area before the forced check, so it can come back ALLOWED.
        js.inArea()
        val checks = { js.host.backend.requests.count { "/check" in it } }
        val forced = js.x("liteCheck", "[true]")
        assertTrue(forced, forced.matches(Regex(
            "resolved: \\{status=ALLOWED, allowed=true, jwt=ey\\S+, errors=\\[], nextCheckInterval=300, nextCheckType=INTERVAL}")))
        val asked = checks()
        assertEquals(forced, js.x("liteCheck", "[false]"))
        assertEquals(asked, checks())
        // Forcing again still goes to the backend, even with a stored result.
        js.x("liteCheck", "[true]")
        assertTrue(checks() > asked)
    }
}
