/*
 * Carries one location check's context, GPS, Wi-Fi and cell readings, device details and
 * collection errors as a serializable payload.
 */
package tech.solnovia.dto

import kotlinx.serialization.Serializable

@Serializable
data class LocationCheckRequest(
    val checkContext: CheckContext,
    val gpsItems: Set<GpsItem>,
    val wifiItems: Set<WiFiItem>,
    val cellsItems: Set<CellItem>,
    val deviceInfoItem: DeviceItem,
    val dataCollectionErrors: List<DataCollectionErrors>,
)
