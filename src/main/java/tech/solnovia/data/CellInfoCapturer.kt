package tech.solnovia.data

import android.annotation.SuppressLint
import android.os.SystemClock
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoTdscdma
import android.telephony.CellInfoWcdma
import android.telephony.TelephonyManager
import tech.solnovia.dto.CellItem
import tech.solnovia.dto.CollectionError
import tech.solnovia.sdk.PermissionChecker

internal class CellInfoCapturer(
    private val telephonyManager: TelephonyManager?,
    private val permissionChecker: PermissionChecker
) {
    /**
     * The cells the modem reports now, with the collection error, if any.
     */
    @SuppressLint("MissingPermission")
    fun getCellItems(): Pair<Set<CellItem>, CollectionError?> {
        // The permission is checked before the manager, so a denied app reports DENIED even
        // without telephony.
        if (!permissionChecker.hasLocationPermissions) return emptySet<CellItem>() to CollectionError.DENIED
        val manager = telephonyManager ?: return emptySet<CellItem>() to CollectionError.UNAVAILABLE
        // All three clocks are read once, so every item shares the same reference instants. For
        // example, with now 1_000_000, elapsed 50_000 and a cell stamped 45_000, lastSeen is
        // 995_000.
        val now = System.currentTimeMillis()
        val elapsedRealtime = SystemClock.elapsedRealtime()
        val uptime = SystemClock.uptimeMillis()
        // A null list from the modem gives an empty set with no error.
        val items = manager.allCellInfo.orEmpty().mapNotNull { info ->
            // The cell's timestamp is on the elapsed-realtime clock; lastSeen is its wall-clock time.
            val lastSeen = now - (elapsedRealtime - info.timestampMillis)
            // rfcn and psc take each technology's channel number and cell code: EARFCN and PCI for
            // LTE, ARFCN and BSIC for GSM, UARFCN with PSC or CPID for WCDMA and TD-SCDMA.
            fun item(cellType: String, lac: Int, cid: Int, mcc: String?, mnc: String?, rfcn: Int, psc: Int) =
                CellItem(
                    adId = "",
                    lac = lac,
                    cid = cid,
                    signalStrength = info.cellSignalStrength.dbm,
                    cellType = cellType,
                    lastSeen = lastSeen,
                    elapsedRealtimeMillis = elapsedRealtime,
                    uptimeMillis = uptime,
                    mcc = mcc,
                    mnc = mnc,
                    rfcn = rfcn,
                    psc = psc
                )
            // Only the kinds whose identities fit the item's fields are taken.
            when (info) {
                is CellInfoLte -> info.cellIdentity.run { item("LTE", tac, ci, mccString, mncString, earfcn, pci) }
                is CellInfoGsm -> info.cellIdentity.run { item("GSM", lac, cid, mccString, mncString, arfcn, bsic) }
                is CellInfoWcdma -> info.cellIdentity.run { item("WCDMA", lac, cid, mccString, mncString, uarfcn, psc) }
                is CellInfoTdscdma -> info.cellIdentity.run { item("TDSCDMA", lac, cid, mccString, mncString, uarfcn, cpid) }
                else -> null
            }
        }.toSet()
        // An empty set with a null error means no cell was reported or none was of the kinds
        // taken.
        return items to null
    }
}
