/*
 * Holds a calendar value as a Calendar, a raw string, or nothing at all.
 */
package com.torvinix.domain.entity.common

import java.util.Calendar

sealed class OptionalCalendar {

    data class CalendarWithValue(val calendar: Calendar) : OptionalCalendar()
    data class NotValidated(val value: String) : OptionalCalendar()
    object NotPresent : OptionalCalendar()
}
