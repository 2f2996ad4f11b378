/*
 * Builds the slice of each data type that gets sent for a session. The WiFi, cell and GPS slices
 * read errors from their repository once, when the slice is built, starting at the session's
 * last-sent point for that type. Their items are read again from the repository each time the
 * property is accessed. The device slice ignores the session, always has a non-null errors value
 * with an empty list, and holds at most one item.
 */
package tech.solnovia.sdk

import tech.solnovia.dto.CellItem
import tech.solnovia.dto.DataCollectionErrors
import tech.solnovia.dto.DeviceItem
import tech.solnovia.dto.GpsItem
import tech.solnovia.dto.WiFiItem

internal fun CollectedData.getDeviceItems(session: Session): CollectedDataSlice<DeviceItem> {
    return object : CollectedDataSlice<DeviceItem> {
        override val errors get() = DataCollectionErrors(CollectedDataType.DEVICE, listOf())
        /**
         * This reads from 0 and keeps only the item with the newest timestamp. For example,
         * timestamps 5, 9 and 7 give a set holding just the item with timestamp 9, and an empty
         * repository gives an empty set.
         */
        override val items get() = deviceItemsRepo.getItems(0).orEmpty().sortedBy { it.timestamp }.takeLast(1).toSet()
    }
}

internal fun CollectedData.getWireless(session: Session): CollectedDataSlice<WiFiItem> {
    // The since point is fixed when the slice is created, so later changes to lastSent do not
    // affect this slice.
    val since = session.lastSent(CollectedDataType.WIFI)
    val errorItems = wiFiItemsRepo.getErrors(since).toList()
    val collectionErrors = DataCollectionErrors(CollectedDataType.WIFI, errorItems)
    return object : CollectedDataSlice<WiFiItem> {
        // errors is null when no error items were found, so callers can tell "no errors" apart
        // from an empty error list.
        override val errors get() = collectionErrors.takeIf { errorItems.isNotEmpty() }
        // Unlike errors, items are fetched from the repository again on every read.
        override val items get() = wiFiItemsRepo.getItems(since).orEmpty()
    }
}

internal fun CollectedData.getCells(session: Session): CollectedDataSlice<CellItem> {
    val since = session.lastSent(CollectedDataType.CELL)
    val errorItems = cellItemsRepo.getErrors(since).toList()
    val collectionErrors = DataCollectionErrors(CollectedDataType.CELL, errorItems)
    return object : CollectedDataSlice<CellItem> {
        override val errors get() = collectionErrors.takeIf { errorItems.isNotEmpty() }
        override val items get() = cellItemsRepo.getItems(since).orEmpty()
    }
}

internal fun CollectedData.getGPS(session: Session): CollectedDataSlice<GpsItem> {
    val since = session.lastSent(CollectedDataType.GPS)
    val errorItems = gpsItemsRepo.getErrors(since).toList()
    val collectionErrors = DataCollectionErrors(CollectedDataType.GPS, errorItems)
    return object : CollectedDataSlice<GpsItem> {
        override val errors get() = collectionErrors.takeIf { errorItems.isNotEmpty() }
        override val items get() = gpsItemsRepo.getItems(since).orEmpty()
    }
}
