package tech.solnovia.data

import android.content.Context
import android.net.wifi.WifiManager
import android.os.SystemClock
import tech.solnovia.dto.CollectionError
import tech.solnovia.dto.WiFiItem
import tech.solnovia.sdk.PermissionChecker

internal class WifiInfoCapturer(
    appContext: Context,
    private val wifiManager: WifiManager?,
    private val permissionChecker: PermissionChecker
) {
    /**
     * The results arrive later through the scan results broadcast.
     */
    @Suppress("DEPRECATION")
    fun startScan() {
        // Without a manager this does nothing. The result of the request is not checked.
        wifiManager?.startScan()
    }

    /**
     * The last scan results with the collection error, if any. Each item is stamped with the
     * wall-clock time its access point was last seen.
     */
    @Suppress("DEPRECATION")
    val wiFiItems: Pair<Set<WiFiItem>, String?>
        get() {
            // Errors are returned as description strings here, unlike CellInfoCapturer, which
            // returns the enum.
            if (!permissionChecker.hasLocationPermissions) return emptySet<WiFiItem>() to CollectionError.DENIED.description
            val manager = wifiManager ?: return emptySet<WiFiItem>() to CollectionError.UNAVAILABLE.description
            // With scanning always available, results are read even while Wi-Fi is off.
            if (!manager.isWifiEnabled && !manager.isScanAlwaysAvailable) {
                return emptySet<WiFiItem>() to CollectionError.DISABLED.description
            }
            // ScanResult.timestamp is microseconds since boot.
            val bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime()
            // Example: now 1_000_000 and elapsed 200_000 give bootTime 800_000. A timestamp of
            // 150_000_000 µs is 150_000 ms, giving 950_000.
            val items = manager.scanResults.map {
                WiFiItem(
                    adId = "",
                    bssid = it.BSSID,
                    ssid = it.SSID,
                    signalStrength = it.level,
                    frequency = it.frequency,
                    timestamp = bootTime + it.timestamp / 1000
                )
            }.toSet()
            return items to null
        }
}
