package tech.solnovia.sdk.location

import android.content.Context
import android.content.Intent
import android.location.Location
import co.touchlab.kermit.Logger

/**
 * A source of location updates delivered as broadcasts. Implementations loaded by name need a
 * constructor taking a Context.
 */
interface XpointLocationProvider {
    /**
     * Collection error of the last handled broadcast, null when it carried locations.
     */
    val error: String?

    fun serviceAvailability(context: Context, logger: Logger)

    /**
     * intervalMs is the wanted rate; fastestIntervalMs is the shortest gap accepted between
     * updates.
     */
    fun requestLocationUpdates(intervalMs: Long, fastestIntervalMs: Long)

    fun removeLocationUpdates()

    /**
     * An empty list means the broadcast carried no locations.
     */
    fun handleLocationBroadcast(intent: Intent): List<Location>
}
