/*
 * Supplies the current date, date-time and time zone as strings in the system default zone using
 * kotlinx-datetime, and compares two ISO dates.
 */
package tech.solnovia

import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

class CommonDateServices : DateServices {
    override val currentDate: String
        get() = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date.toString()

    override val currentDateTime: String
        get() = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).toString()

    override val currentTimezone: String
        get() = TimeZone.currentSystemDefault().toString()

    /**
     * True only when date is strictly after greaterThan; null or unparseable input ends in false.
     */
    override fun compare(date: String?, greaterThan: String?): Boolean {
        return try {
            LocalDate.parse(date ?: "").compareTo(LocalDate.parse(greaterThan ?: "")) > 0
        } catch (e: Exception) {
            false
        }
    }
}
