package tech.solrero

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XpointModernBridgeCheckTest {
    // Issue 7 job 5: check gives {allowed, jwt, errors}; a missing user or blank jurisdiction id rejects.
    @Test
    fun check() {
        val js = Js()
        js.host.grantLocation()
        js.inArea()
        val nj = """"jurisdiction": {"id": "NJ", "name": "New Jersey"}"""
        val allowed = js.bridge("check", """[{"client": "demo", "user": "u1", "clientBrand": "casino", "customData": "{}", $nj}]""")
        assertTrue(allowed, allowed.matches(Regex("resolved: \\{allowed=true, jwt=ey\\S+, errors=\\[]}")))
        // The check below uses a different user and no clientBrand or customData, and still
        // resolves.
        js.outside()
        val denied = js.bridge("check", """[{"client": "demo", "user": "u2", $nj}]""")
        assertTrue(denied, denied.matches(Regex("resolved: \\{allowed=false, jwt=\\S+, errors=\\[\\{code=4001, description=.+}]}")))
        assertEquals("rejected: Check failed: User identifier must be provided", js.bridge("check", """[{"client": "demo"}]"""))
        // A blank id, here one space, counts as empty.
        assertEquals("rejected: Check failed: Jurisdiction ID cannot be empty",
            js.bridge("check", """[{"client": "demo", "user": "u1", "jurisdiction": {"id": " ", "name": "x"}}]"""))
    }
}
