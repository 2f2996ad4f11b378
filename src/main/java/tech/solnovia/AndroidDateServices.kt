package tech.solnovia

import org.joda.time.DateTimeZone
import org.joda.time.LocalDate
import org.joda.time.LocalDateTime

class AndroidDateServices : DateServices {
    override val currentDate: String
        get() = LocalDate.now(DateTimeZone.getDefault()).toString()

    override val currentDateTime: String
        get() = LocalDateTime.now(DateTimeZone.getDefault()).toString()

    override val currentTimezone: String
        get() = DateTimeZone.getDefault().toString()

    override fun compare(date: String?, greaterThan: String?): Boolean {
        return try {
            // Null becomes an empty string, which fails to parse and ends in false.
            // True only when date is strictly later; equal dates give false.
            LocalDate.parse(date ?: "").compareTo(
                LocalDate.parse(greaterThan ?: "")
            ) > 0
        } catch (e: Exception) {
            false
        }
    }
}
