package tech.solnovia

/**
 * Dates and timezones are passed as strings; their format is left to the implementation.
 */
interface DateServices {
    fun getCurrentDateTime(): String
    fun getCurrentDate(): String
    fun getCurrentTimezone(): String
    fun compare(date: String, greaterThan: String): Boolean
}
