package tech.solnovia.sdk.location

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import co.touchlab.kermit.KLogging
import co.touchlab.kermit.Logger
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import tech.solnovia.dto.CollectionError

/**
 * Play services' fused location provider; updates arrive as broadcasts to
 * LocationBroadcastReceiver.
 */
class GoogleXpointLocationProvider(private val context: Context) : XpointLocationProvider {

    /**
     * The client is created on first use, not at construction.
     */
    private val client by lazy { LocationServices.getFusedLocationProviderClient(context) }

    // Mutable, so the fused provider can put its LocationResult into the intent.
    private val pendingIntent: PendingIntent by lazy {
        val intent = Intent(context, LocationBroadcastReceiver::class.java)
            .setAction(ACTION_PROCESS_UPDATES)
        // The same request code and intent always yield this one PendingIntent, so
        // removeLocationUpdates cancels what requestLocationUpdates registered.
        PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
    }

    @Volatile
    override var error: String? = null
        private set

    override fun serviceAvailability(context: Context, logger: Logger) {
        val availability = GoogleApiAvailability.getInstance()
        val code = availability.isGooglePlayServicesAvailable(context)
        // Only logged; the provider stays in use when Play services are missing.
        if (code != ConnectionResult.SUCCESS) {
            logger.w { "Google Play services not available: ${availability.getErrorString(code)}" }
        }
    }

    // Callers subscribe only once location permission is granted.
    @SuppressLint("MissingPermission")
    override fun requestLocationUpdates(intervalMs: Long, fastestIntervalMs: Long) {
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, intervalMs)
            .setMinUpdateIntervalMillis(fastestIntervalMs)
            .build()
        client.requestLocationUpdates(request, pendingIntent)
            .addOnFailureListener { logger.w(it) { "Location updates request failed" } }
    }

    override fun removeLocationUpdates() {
        client.removeLocationUpdates(pendingIntent)
    }

    override fun handleLocationBroadcast(intent: Intent): List<Location> {
        val result = LocationResult.extractResult(intent)
        // Each broadcast overwrites error: no LocationResult sets UNAVAILABLE, a result clears it.
        error = if (result == null) CollectionError.UNAVAILABLE.description else null
        return result?.locations.orEmpty()
    }

    companion object : KLogging() {
        const val ACTION_PROCESS_UPDATES = "tech.solnovia.sdk.location.ACTION_PROCESS_UPDATES"
    }
}
