package tech.solnovia.sdk.location

import android.content.Intent
import android.location.Location
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tech.solnovia.dto.CollectionError

@RunWith(RobolectricTestRunner::class)
class GoogleXpointLocationProviderTest {
    // A broadcast without a LocationResult gives no fixes and UNAVAILABLE.
    @Test
    fun handleLocationBroadcast() {
        val provider = GoogleXpointLocationProvider(RuntimeEnvironment.getApplication())
        assertEquals(emptyList<Location>(), provider.handleLocationBroadcast(Intent()))
        assertEquals(CollectionError.UNAVAILABLE.description, provider.error)
    }
}
