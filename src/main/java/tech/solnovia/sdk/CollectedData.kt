package tech.solnovia.sdk

import kotlin.time.Duration

import tech.solnovia.dto.AppItem
import tech.solnovia.dto.CellItem
import tech.solnovia.dto.DeviceItem
import tech.solnovia.dto.GpsItem
import tech.solnovia.dto.Item
import tech.solnovia.dto.WiFiItem

/**
 * The data collected on the device, one repository per kind, each entry stamped with the time it
 * was stored.
 */
class CollectedData(private val currentTimeMillis: () -> Long) {
    val gpsItemsRepo = InMemoryRepo<GpsItem>()
    val wiFiItemsRepo = InMemoryRepo<WiFiItem>()
    val cellItemsRepo = InMemoryRepo<CellItem>()
    val deviceItemsRepo = InMemoryRepo<DeviceItem>()
    val appItemsRepo = InMemoryRepo<AppItem>()

    /**
     * Stores each set given, with the error. expected marks the items as the full current reading,
     * which replaces what was stored; otherwise they are appended.
     */
    fun update(
        gpsItems: Set<GpsItem>? = null,
        wifiItems: Set<WiFiItem>? = null,
        cellItems: Set<CellItem>? = null,
        deviceItems: Set<DeviceItem>? = null,
        appItems: Set<AppItem>? = null,
        expected: Boolean = false,
        error: String? = null,
    ) {
        // One timestamp for every kind in a single update, so they count as collected together.
        val timestamp = currentTimeMillis()
        // A null set leaves that repository untouched; an empty set is still stored with the time
        // and the error.
        gpsItems?.let { store(gpsItemsRepo, it, timestamp, expected, error) }
        wifiItems?.let { store(wiFiItemsRepo, it, timestamp, expected, error) }
        cellItems?.let { store(cellItemsRepo, it, timestamp, expected, error) }
        deviceItems?.let { store(deviceItemsRepo, it, timestamp, expected, error) }
        appItems?.let { store(appItemsRepo, it, timestamp, expected, error) }
    }

    /**
     * True when GPS, Wi-Fi and cells all hold data newer than the period.
     */
    fun isCollectedDuring(period: Duration): Boolean {
        val now = currentTimeMillis()
        // Device and app data do not count toward this.
        return listOf(gpsItemsRepo, wiFiItemsRepo, cellItemsRepo).none { it.isOutdated(now, period) }
    }

    private fun <T : Item> store(repo: InMemoryRepo<T>, items: Set<T>, timestamp: Long, expected: Boolean, error: String?) {
        if (expected) {
            repo.replace(items, timestamp, error)
        } else {
            repo.append(items, timestamp, error)
        }
    }
}
