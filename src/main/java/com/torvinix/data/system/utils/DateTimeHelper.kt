/*
 * Turns ISO-8601 text into DateTime values in the device's default zone and formats them as time
 * then day, month and year. Blank input yields null; malformed text throws from DateTime.parse.
 */
package com.torvinix.data.system.utils

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.LocalDateTime
import org.joda.time.format.DateTimeFormat

class DateTimeHelper {
    fun fromString(dateTime: String?): DateTime? {
        return if (dateTime.isNullOrBlank()) null else
            LocalDateTime(DateTime.parse(dateTime)).toDateTime(DateTimeZone.getDefault())
    }

    fun convertTimestampToPatternDateString(dateToString: String): String {
        val currentConvertDate = fromString(dateToString)
        val pattern = DateTimeFormat.forPattern("HH:mm dd.MM.yyyy")
        // Blank input makes fromString return null, so the result is an empty string.
        return currentConvertDate?.toString(pattern) ?: ""
    }
}
