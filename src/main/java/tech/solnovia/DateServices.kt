package tech.solnovia

/**
 * Dates and timezones are passed as strings; their format is left to the implementation.
 */
interface DateServices {
    val currentDateTime: String
    val currentDate: String
    val currentTimezone: String
    fun compare(date: String?, greaterThan: String?): Boolean
}

/**
 * The date services of this platform (Android).
 */
val dateServices: DateServices = AndroidDateServices()
