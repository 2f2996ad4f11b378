package tech.solnovia.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.TelephonyManager

import androidx.core.content.getSystemService

import co.touchlab.kermit.KLogging

import io.michaelrocks.paranoid.`Deobfuscator$sdk$Release`

import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicReference

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.measureTimedValue

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import tech.solnovia.data.AppItemsProvider
import tech.solnovia.data.CellInfoCapturer
import tech.solnovia.data.DeviceItemProvider
import tech.solnovia.data.WifiInfoCapturer
import tech.solnovia.db.LocationInfo
import tech.solnovia.dto.CollectionError
import tech.solnovia.dto.DeviceInfo
import tech.solnovia.dto.GpsItem
import tech.solnovia.dto.MetricType
import tech.solnovia.sdk.location.XpointLocationProvider

internal class AndroidEnvironment(
    private val aaidProvider: AaidProvider,
    appName: String,
    private val appContext: Context,
    private val permissionChecker: PermissionChecker,
    private val attestationStatusProvider: AttestationStatusProvider,
    private val deviceIdProvider: () -> String,
    currentTimeMillis: () -> Long,
    private val xpointLocationProvider: XpointLocationProvider,
    private val lastIntentRef: AtomicReference<Intent?>
) : Environment(
    appName,
    `Deobfuscator$sdk$Release`.getString(-14817477663228L),
    `Deobfuscator$sdk$Release`.getString(-14851837401596L),
    currentTimeMillis
) {

    private val wifiManager by lazy {
        appContext.getSystemService<WifiManager>()
    }

    private val telephonyManager: TelephonyManager? by lazy {
        appContext.getSystemService<TelephonyManager>()
    }

    private val connectivityManager: ConnectivityManager? by lazy {
        appContext.getSystemService<ConnectivityManager>()
    }

    private val cellInfoCapturer by lazy {
        CellInfoCapturer(telephonyManager, permissionChecker)
    }

    private val wifiInfoCapturer by lazy {
        WifiInfoCapturer(appContext, wifiManager, permissionChecker)
    }

    private val appItemsProvider by lazy {
        AppItemsProvider(appContext)
    }

    private val deviceItemProvider by lazy {
        DeviceItemProvider(
            appContext,
            aaidProvider,
            attestationStatusProvider,
            connectivityManager
        )
    }

    private val prevGps = AtomicReference<Set<GpsItem>>(emptySet())

    override fun init() {

        wifiInfoCapturer.startScan()
    }

    companion object : KLogging()

    /**
     * Device info is read on the IO dispatcher; the app scan runs only when requested, else null
     * is passed.
     */
    override suspend fun updateDeviceInfo(appScanNeeded: Boolean, metricCollector: MetricCollector) =
        collectedData.update(
            appItems = if (appScanNeeded) {
                metricCollector.measureTimeA(MetricType.APP_COLLECTION_TIME) { appItemsProvider.getAppItems() }
            } else null,
            deviceItems = setOf(
                withContext(Dispatchers.IO) {
                    metricCollector.measureTime(MetricType.DEVICEINFO_COLLECTION_TIME) {
                        deviceItemProvider.getDeviceItem()
                    }
                }
            ),
            expected = true
        )

    override suspend fun updateCoordinateInfo(
        workPeriod: Duration,
        metricCollector: MetricCollector,
        timeout: Duration
    ) {
        // No return here, so Wi-Fi and cell collection still run when location permission is
        // missing; only GPS is marked denied.
        if (!permissionChecker.hasLocationPermissions) {
            collectedData.update(
                emptySet(),
                expected = true,
                error = CollectionError.DENIED.description
            )
        }
        // A location broadcast stored before this call is applied first so freshness checks see
        // it.
        actualizeGpsFromLastIntentRef()
        var currentTime = currentTimeMillis()
        val gpsItemsRepo = collectedData.gpsItemsRepo
        val wiFiItemsRepo = collectedData.wiFiItemsRepo
        val startTime = currentTime
        val isWifiOutdated = wiFiItemsRepo.isOutdated(startTime, workPeriod)

        if (isWifiOutdated) wifiInfoCapturer.startScan()

        // Only the 10-second work period waits for a fix expected soon; any other period goes
        // straight to the outdated check.
        if (workPeriod == 10.seconds) {
            waitSoonExpectedGps(gpsItemsRepo)
        }

        val isGpsOutdated = gpsItemsRepo.isOutdated(startTime, workPeriod)
        if (isGpsOutdated || isWifiOutdated) {
            withTimeoutOrNull(timeout) {
                // First phase waits until both GPS and Wi-Fi are fresh, capped at 10 polls of 200
                // ms, about 2 s.
                var attemptsLeft = 10
                while (
                    (gpsItemsRepo.isOutdated(currentTime, workPeriod) ||
                            wiFiItemsRepo.isOutdated(currentTime, workPeriod)) &&
                    attemptsLeft > 0
                ) {
                    delay(200)
                    --attemptsLeft
                    currentTime = currentTimeMillis()
                }
                // Second phase only needs one source to be fresh, and runs until the surrounding
                // timeout ends it.
                while (
                    gpsItemsRepo.isOutdated(currentTime, workPeriod) &&
                    wiFiItemsRepo.isOutdated(currentTime, workPeriod)
                ) {
                    delay(200)
                    currentTime = currentTimeMillis()
                }
            }
        }
        // Durations are recorded only for sources that were outdated, measured from the start of
        // this call.
        if (isWifiOutdated)
            metricCollector.measureDurationTillNow(MetricType.WIFI_COLLECTION_TIME, startTime)

        if (isGpsOutdated)
            metricCollector.measureDurationTillNow(MetricType.GPS_COLLECTION_TIME, startTime)

        val (wifiItems, wifiError) = wifiInfoCapturer.wiFiItems
        val (cellItems, cellError) = metricCollector.measureTime(MetricType.CELL_COLLECTION_TIME) {
            cellInfoCapturer.getCellItems()
        }

        collectedData.update(
            wifiItems = wifiItems,
            error = wifiError
        )
        collectedData.update(
            cellItems = cellItems,
            error = cellError?.description
        )
    }

    /**
     * Waits only when the next fix is due in under 3 seconds, measured as 10 s after the newest
     * stored timestamp. Example: newest at 1000 ms, now 8500 ms gives 2500 ms to wait; now 6000 ms
     * gives 5000 ms and returns at once.
     */
    private suspend fun waitSoonExpectedGps(gpsItemsRepo: InMemoryRepo<GpsItem>) {
        var currentTime = currentTimeMillis()
        val newestTimestamp = gpsItemsRepo.newestItemTimestamp()
        val timeToExpectedGps = XpointSdk.LOCATION_UPDATE_INTERVAL_MS + newestTimestamp - currentTime
        if (timeToExpectedGps <= 0) return
        if (timeToExpectedGps >= 3.seconds.inWholeMilliseconds) return

        logger.w(
            `Deobfuscator$sdk$Release`.getString(-15285629098492L) + timeToExpectedGps +
                    `Deobfuscator$sdk$Release`.getString(-15401593215484L)
        )
        // Keep polling until a new GPS item arrives or shortly after it was expected
        val immediateDeadline = XpointSdk.LOCATION_UPDATE_INTERVAL_MS + newestTimestamp + 500
        // Stops as soon as the newest timestamp changes or 500 ms past the expected time, so a fix
        // that never comes costs at most about 3.5 s.
        while (
            gpsItemsRepo.newestItemTimestamp() == newestTimestamp &&
            immediateDeadline > currentTime
        ) {
            delay(200)
            currentTime = currentTimeMillis()
        }
    }

    /**
     * Blocks the calling thread until the ad id is fetched on the IO dispatcher, so this must not
     * be called where blocking is forbidden.
     */
    override fun getAdId(): String = runBlocking {
        withContext(Dispatchers.IO) { aaidProvider.getAaid() }
    }

    override fun serialNumber(): String = deviceIdProvider()

    /**
     * Model takes the brand and device takes the model, as the DTO expects here.
     */
    override fun getDeviceInfo() = DeviceInfo(
        model = Build.BRAND,
        device = Build.MODEL,
        osVersion = Build.VERSION.RELEASE,
        osApi = Build.VERSION.SDK_INT
    )

    override fun osVersion(): String = Build.VERSION.RELEASE

    internal fun updateGps(intent: Intent) {
        actualizeGpsFromIntent(intent)
        // The send callback may not be set yet; then the new fix is only stored.
        scheduleSendCallbackRef.value?.invoke()
    }

    /**
     * The stored intent is cleared after use so the same broadcast is never applied twice.
     */
    private fun actualizeGpsFromLastIntentRef() {
        lastIntentRef.get()?.let {
            actualizeGpsFromIntent(it)
            lastIntentRef.set(null)
        }
    }

    private fun actualizeGpsFromIntent(intent: Intent) {
        val gpsItems = xpointLocationProvider.handleLocationBroadcast(intent)
            .map {
                LocationInfo.toLocationItem(
                    LocationInfo.toLocationInfo(it),
                    `Deobfuscator$sdk$Release`.getString(-15826794977788L)
                )
            }
            .toSet()
        // Kept so actualizeGps can report the last fix without waiting when the repo is outdated.
        prevGps.set(gpsItems)
        collectedData.update(
            gpsItems,
            expected = true,
            error = xpointLocationProvider.error
        )
    }

    fun updateWifi() {
        val (wifiItems, error) = wifiInfoCapturer.wiFiItems
        collectedData.update(wifiItems = wifiItems, expected = true, error = error)
        scheduleSendCallbackRef.value?.invoke()
    }

    override suspend fun actualizeGps(
        workPeriod: Duration,
        metricCollector: MetricCollector,
        timeout: Duration
    ) {
        if (!permissionChecker.hasLocationPermissions) {
            collectedData.update(
                emptySet(),
                expected = true,
                error = CollectionError.DENIED.description
            )
            return
        }
        actualizeGpsFromLastIntentRef()
        var error: String? = null
        val gpsItemsRepo = collectedData.gpsItemsRepo
        val isOutdated = gpsItemsRepo.isOutdated(
            currentTimeMillis(),
            workPeriod
        )
        if (!isOutdated) {
            logger.d { `Deobfuscator$sdk$Release`.getString(-15831089945084L) }
            return
        }

        var gpsItems = prevGps.get()
        // A previous fix counts as a result even when the repo reports it outdated, so the wait
        // below only happens before any fix has arrived.
        if (gpsItems.isNotEmpty()) {
            collectedData.update(
                gpsItems,
                expected = true,
                error = error
            )
            return
        }

        val timeToGetGps = measureTimedValue {
            val result = withTimeoutOrNull(timeout) {
                // Polls every 200 ms for a broadcast; on timeout gpsItems stays empty and the
                // TIMEOUT error is recorded with it.
                while (gpsItems.isEmpty()) {
                    delay(200)
                    actualizeGpsFromLastIntentRef()
                    gpsItems = prevGps.get()
                }
                logger.i { `Deobfuscator$sdk$Release`.getString(-9019271813628L) }
                gpsItems
            }
            if (result == null) {
                logger.i { `Deobfuscator$sdk$Release`.getString(-15959938963964L) }
                error = CollectionError.TIMEOUT.description
            }
        }
        logger.i { `Deobfuscator$sdk$Release`.getString(-16093082950140L) + timeToGetGps.duration }
        collectedData.update(
            gpsItems,
            expected = true,
            error = error
        )
    }

    /**
     * Any failure, including the 1500 ms connect timeout, yields false. The socket is closed only
     * after a successful connect.
     */
    private fun canReach(address: String, port: Int): Boolean {
        return runCatching {
            Socket().apply {
                connect(InetSocketAddress(address, port), 1500)
                close()
            }
            true
        }.getOrDefault(false)
    }

    /**
     * Port 53 is the DNS port; a TCP connect to it is used as the reachability test.
     */
    @Suppress("MagicNumber")
    private fun isConnectedToInternet(): Boolean =
        canReach(`Deobfuscator$sdk$Release`.getString(-16406615562748L), 53)

    /**
     * The returned function unregisters the receiver; a failure to register is returned as a
     * failed Result instead of thrown.
     */
    override fun setNetworkAvailabilityCallback(networkAvailabilityChanged: (Boolean) -> Unit): Result<() -> Unit> {
        return runCatching {
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    // Launched off the receiver so the blocking socket connect does not run on the
                    // broadcast thread.
                    GlobalScope.launch {
                        networkAvailabilityChanged(isConnectedToInternet())
                    }
                }
            }

            appContext.registerReceiver(receiver, IntentFilter(`Deobfuscator$sdk$Release`.getString(-16556939418108L)))

            return@runCatching {
                appContext.unregisterReceiver(receiver)
            }
        }
    }
}
