package tech.solnovia.sdk.location

import android.content.Intent
import android.location.Location
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.LocationResult
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tech.solnovia.db.LocationInfo
import tech.solnovia.dto.CollectionError

@RunWith(RobolectricTestRunner::class)
class GoogleXpointLocationProviderTest {
    // A broadcast without a LocationResult gives no fixes and UNAVAILABLE; a good one clears the error.
    @Test
    fun handleLocationBroadcast() {
        val provider = GoogleXpointLocationProvider(RuntimeEnvironment.getApplication())
        assertEquals(emptyList<Location>(), provider.handleLocationBroadcast(Intent()))
        assertEquals(CollectionError.UNAVAILABLE.description, provider.error)
        val location = Location("fused").apply { latitude = 52.5200066; longitude = 13.4049541; accuracy = 5f; time = 1000 }
        val intent = Intent().also {
            SafeParcelableSerializer.serializeToIntentExtra(LocationResult.create(listOf(location)), it,
                "com.google.android.gms.location.EXTRA_LOCATION_RESULT_BYTES")
        }
        val item = LocationInfo.toLocationItem(LocationInfo.toLocationInfo(provider.handleLocationBroadcast(intent).single()), "s")
        assertNull(provider.error)
        assertEquals(listOf(52520007, 13404954, 5f, 1000L), listOf(item.latitude, item.longitude, item.accuracy, item.timestamp))
    }
}
