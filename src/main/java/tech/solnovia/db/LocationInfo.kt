package tech.solnovia.db

import android.location.Location
import kotlin.math.roundToInt
import tech.solnovia.dto.GpsItem

/**
 * One location fix as received from the location provider; time is the fix's wall-clock time in
 * milliseconds.
 */
data class LocationInfo(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float,
    val time: Long
) {
    companion object {
        /**
         * Values are copied as they are; accuracy stays in metres and time in milliseconds.
         */
        fun toLocationInfo(location: Location) =
            LocationInfo(location.latitude, location.longitude, location.accuracy, location.time)

        /**
         * Latitude and longitude become micro-degrees, e.g. 52.5200066 gives 52520007.
         */
        fun toLocationItem(info: LocationInfo, source: String) = GpsItem(
            adId = "",
            latitude = (info.latitude * 1_000_000).roundToInt(),
            longitude = (info.longitude * 1_000_000).roundToInt(),
            accuracy = info.accuracy,
            source = source,
            timestamp = info.time,
        )
    }
}
