package tech.solnovia.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import tech.solnovia.sdk.AndroidEnvironment
import tech.solnovia.sdk.XpointSdk

/**
 * Registered by XpointSdk.init; each broadcast hands the current scan results to the SDK's
 * environment.
 */
class WifiScanReceiver : BroadcastReceiver() {
    /**
     * Does nothing until an SDK instance exists, or when its environment is not an
     * AndroidEnvironment.
     */
    override fun onReceive(context: Context, intent: Intent) {
        (XpointSdk.getInstanceUnsafe()?.environment as? AndroidEnvironment)?.updateWifi()
    }
}
