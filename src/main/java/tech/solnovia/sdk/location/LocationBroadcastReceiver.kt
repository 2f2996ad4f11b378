package tech.solnovia.sdk.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import tech.solnovia.sdk.AndroidEnvironment
import tech.solnovia.sdk.XpointSdk
import tech.solnovia.sdk.XpointSdkServices

/**
 * Receives the fused provider's location broadcasts (declared in the manifest, as Play services
 * sends them through GoogleXpointLocationProvider's PendingIntent).
 */
class LocationBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // An environment other than AndroidEnvironment counts as no SDK. Only the latest waiting
        // broadcast is kept, since set replaces an older one.
        val environment = XpointSdk.getInstanceUnsafe()?.environment as? AndroidEnvironment
        // Before the SDK exists the broadcast is kept; the environment applies it on its next
        // collection.
        environment?.updateGps(intent) ?: XpointSdkServices.lastIntentRef.set(intent)
    }
}
