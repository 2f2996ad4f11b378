package tech.solrero

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XpointWageringTest {
    // Issue 7 job 3: wagering gives ALLOWED with a jwt inside the area, DENIED outside (a new user's session); stop empties it.
    @Test
    fun wagering() {
        val js = Js()
        js.host.grantLocation()
        js.x("prepare", """["demo"]""")
        js.x("login", """["user-1", null]""")
        js.inArea()
        assertEquals("resolved: true", js.x("startWagering"))
        // Wagering checks run in the background: poll checkResult until ALLOWED.
        assertTrue(js.waitFor { js.x("checkResult").contains("status=ALLOWED, allowed=true, jwt=ey") })
        assertEquals("resolved: true", js.x("stopWagering"))
        assertTrue(js.x("checkResult").startsWith("resolved: {status=IDLE, allowed=false, jwt=null, errors=[]"))
        js.outside()
        js.x("login", """["user-2", null]""")
        assertEquals("resolved: true", js.x("startWagering"))
        assertTrue(js.waitFor { js.x("checkResult").contains(Regex("status=DENIED.*code=4001")) })
        js.x("stopWagering")
    }
}
