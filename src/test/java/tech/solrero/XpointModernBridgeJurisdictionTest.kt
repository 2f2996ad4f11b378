package tech.solrero

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.solnovia.backend.AreaSettings
import tech.solnovia.backend.BackendSettings

@RunWith(RobolectricTestRunner::class)
class XpointModernBridgeJurisdictionTest {
    // Issue 7 job 6: resolveJurisdiction maps preferable and candidate areas; initializeLogSender starts log upload.
    @Test
    fun resolveJurisdictionAndLogs() {
        // The inArea point 40.22, -74.76 also lies inside this PA box (lat 39.7 to 42.3, lon -80.6
        // to -74.7), so PA shows as a candidate.
        val js = Js(BackendSettings(areas = listOf(AreaSettings(), AreaSettings("PA", "Pennsylvania", 39.7, 42.3, -80.6, -74.7))))
        js.host.grantLocation()
        js.inArea()
        assertEquals("resolved: {preferableArea={id=NJ, name=New Jersey}, candidateAreas=[{id=PA, name=Pennsylvania}]}",
            js.bridge("resolveJurisdiction", """[{"client": "demo"}]"""))
        assertEquals("resolved: true", js.bridge("initializeLogSender"))
        // Upload runs in the background, so wait for the backend to get it.
        assertTrue(js.waitFor { js.host.backend.receivedLogs.isNotEmpty() })
    }
}
