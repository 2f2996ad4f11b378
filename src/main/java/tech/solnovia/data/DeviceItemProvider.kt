package tech.solnovia.data

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import java.util.Locale
import java.util.TimeZone
import tech.solnovia.dto.DeviceItem
import tech.solnovia.sdk.AaidProvider
import tech.solnovia.sdk.AttestationStatusProvider
import unnamed.appVersionFull

internal class DeviceItemProvider(
    private val appContext: Context,
    private val aaidProvider: AaidProvider,
    private val attestationStatusProvider: AttestationStatusProvider,
    private val connectivityManager: ConnectivityManager?
) {
    /**
     * Blocks on the ad id and the attestation, so it must not run on the main thread. Values the
     * device does not expose are left null.
     */
    fun getDeviceItem(): DeviceItem {
        val resolver = appContext.contentResolver
        val displayMetrics = appContext.resources.displayMetrics
        // Null without a manager or an active network; vpnConnected and connectionType are then
        // null too.
        val capabilities = connectivityManager?.let { it.getNetworkCapabilities(it.activeNetwork) }
        // The sticky battery broadcast; null when none has been sent yet.
        val battery = appContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // -1 when the broadcast carries no status, which makes isCharging false.
        val batteryStatus = battery?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        // The offset divides milliseconds by 60_000, so UTC+2 gives 7_200_000 / 60_000 = 120.
        @Suppress("DEPRECATION")
        return DeviceItem(
            adId = aaidProvider.getAaid(),
            appPackage = appContext.packageName,
            appVersion = appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName.orEmpty(),
            osVersion = Build.VERSION.RELEASE,
            fingerprint = Build.FINGERPRINT,
            brand = Build.BRAND,
            lang = Locale.getDefault().toLanguageTag(),
            limitAdTracking = aaidProvider.isLimitAdTrackingEnabled(),
            model = Build.MODEL,
            resolution = "${displayMetrics.widthPixels}x${displayMetrics.heightPixels}",
            sdkVersion = appVersionFull,
            // Minutes east of UTC, daylight saving included.
            timeOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60_000,
            manufacter = Build.MANUFACTURER,
            product = Build.PRODUCT,
            device = Build.DEVICE,
            board = Build.BOARD,
            apiLevel = Build.VERSION.SDK_INT,
            tags = Build.TAGS,
            devEnabled = Settings.Global.getInt(resolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0,
            adbEnabled = Settings.Global.getInt(resolver, Settings.Global.ADB_ENABLED, 0) != 0,
            // The legacy setting; newer systems keep the mock location app as an app op instead.
            mockEnabled = Settings.Secure.getInt(resolver, Settings.Secure.ALLOW_MOCK_LOCATION, 0) != 0,
            vpnConnected = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
            integrityJwsResult = attestationStatusProvider.getPlayIntegrityApiToken(),
            hasUsbConnection = battery?.let {
                // Only USB counts; AC or wireless power gives false.
                it.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == BatteryManager.BATTERY_PLUGGED_USB
            },
            isCharging = batteryStatus?.let {
                // FULL also counts, as a full battery reports that status only while still on
                // power.
                it == BatteryManager.BATTERY_STATUS_CHARGING || it == BatteryManager.BATTERY_STATUS_FULL
            },
            testSigningEnabled = Build.TAGS?.contains("test-keys"),
            connectionType = capabilities?.let {
                when {
                    // The order decides: a network with both Wi-Fi and cellular transports reports
                    // WIFI. Other transports give null.
                    it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
                    it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELLULAR"
                    it.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
                    else -> null
                }
            }
        )
    }
}
