package tech.solnovia.data

import android.Manifest
import android.net.wifi.WifiManager
import android.os.SystemClock
import android.telephony.TelephonyManager
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellIdentityGsmBuilder
import org.robolectric.shadows.CellIdentityNrBuilder
import org.robolectric.shadows.CellInfoGsmBuilder
import org.robolectric.shadows.CellInfoNrBuilder
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.WifiScanResultBuilder
import tech.solnovia.dto.CollectionError
import tech.solnovia.sdk.PermissionChecker

@RunWith(RobolectricTestRunner::class)
class CollectorsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val permissions = PermissionChecker(app)
    private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    // GSM maps its own identity fields; other kinds (NR) are skipped; lastSeen is wall-clock; DENIED/UNAVAILABLE.
    @Test
    fun cellItems() {
        // Moves elapsed realtime forward, so subtracting 20 s from it stays positive.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5))
        val telephony = app.getSystemService(TelephonyManager::class.java)
        shadowOf(telephony).setAllCellInfo(listOf(
            CellInfoGsmBuilder.newBuilder().setTimeStampNanos((SystemClock.elapsedRealtime() - 20_000) * 1_000_000).setCellIdentity(
                CellIdentityGsmBuilder.newBuilder().setLac(11).setCid(22).setArfcn(33).setBsic(4).setMcc("310").setMnc("26").build()).build(),
            CellInfoNrBuilder.newBuilder().setCellIdentity(CellIdentityNrBuilder.newBuilder().setNci(9).build()).build(),
        ))
        val capturer = CellInfoCapturer(telephony, permissions)
        // The cell capturer reports the CollectionError itself; the Wi-Fi one reports its
        // description string.
        assertEquals(emptySet<Any>() to CollectionError.DENIED, capturer.getCellItems())
        grant()
        val (items, error) = capturer.getCellItems()
        assertNull(error)
        // For GSM, rfcn holds the ARFCN and psc the BSIC.
        assertEquals(listOf(listOf("GSM", 11, 22, 33, 4, "310", "26")),
            items.map { listOf(it.cellType, it.lac, it.cid, it.rfcn, it.psc, it.mcc, it.mnc) })
        // 1 s tolerance for clock movement between setup and read.
        assertEquals(System.currentTimeMillis() - 20_000.0, items.single().lastSeen.toDouble(), 1_000.0)
        // Without a TelephonyManager the result is UNAVAILABLE.
        assertEquals(emptySet<Any>() to CollectionError.UNAVAILABLE, CellInfoCapturer(null, permissions).getCellItems())
    }

    // Wi-Fi: DENIED without permission, DISABLED when off and not scanning, scan age turned into wall-clock time.
    @Test
    fun wifiItems() {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5))
        val wifi = app.getSystemService(WifiManager::class.java)
        shadowOf(wifi).setScanResults(listOf(WifiScanResultBuilder().setSsid("\"cafe\"").setBssid("00:11:22:33:44:55")
            .setRssi(-60).setFrequency(2437).build().apply { timestamp = (SystemClock.elapsedRealtime() - 30_000) * 1_000 }))
        val capturer = WifiInfoCapturer(app, wifi, permissions)
        assertEquals(emptySet<Any>() to CollectionError.DENIED.description, capturer.wiFiItems)
        grant()
        // Wi-Fi off with always-available scanning off counts as DISABLED; turning scanning on
        // returns results again.
        wifi.setWifiEnabled(false)
        shadowOf(wifi).setIsScanAlwaysAvailable(false)
        assertEquals(emptySet<Any>() to CollectionError.DISABLED.description, capturer.wiFiItems)
        shadowOf(wifi).setIsScanAlwaysAvailable(true)
        assertEquals(System.currentTimeMillis() - 30_000.0, capturer.wiFiItems.first.single().timestamp.toDouble(), 1_000.0)
    }
}
