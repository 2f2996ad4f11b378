package tech.solnovia.sdk

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient

/**
 * Reads the advertising id through Google Play services. Blocks the calling thread, so it must not
 * run on the main thread.
 */
internal class AaidProvider(private val context: Context) {

    /**
     * Each call asks Play services anew, so the id and the limit flag may come from different
     * readings. Any failure gives null.
     */
    private fun info() = runCatching { AdvertisingIdClient.getAdvertisingIdInfo(context) }.getOrNull()

    /**
     * Empty when Play services cannot give one.
     */
    fun getAaid(): String = info()?.id.orEmpty()

    /**
     * True also when the id cannot be read, as no ad id is then available for tracking.
     */
    fun isLimitAdTrackingEnabled(): Boolean = info()?.isLimitAdTrackingEnabled ?: true
}
