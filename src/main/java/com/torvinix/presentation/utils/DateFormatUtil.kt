/*
 * Formats both java.util.Date and Joda DateTime with the same "HH:mm dd.MM.yyyy" pattern, so the
 * 24-hour time comes before the day, the month and the four-digit year.
 */
package com.torvinix.presentation.utils

import java.text.SimpleDateFormat
import java.util.Date

import org.joda.time.DateTime

object DateFormatUtil {
    private val timeFormatter = SimpleDateFormat("HH:mm dd.MM.yyyy")

    fun format(date: Date): String {
        return timeFormatter.format(date)
    }

    fun format(dateTime: DateTime): String {
        return dateTime.toString("HH:mm dd.MM.yyyy")
    }
}
