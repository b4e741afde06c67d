/*
 * Log screen state holding entries, holder visibility and an optional date.
 */
package com.torvinix.domain.entity.logs

import com.torvinix.domain.entity.common.OptionalCalendar

data class LogViewState(
    val logs: List<LogEntity>,
    val showViewHolder: Boolean,
    val date: OptionalCalendar = OptionalCalendar.NotPresent
) {
    /**
     * True only when a date value is present.
     */
    val canDelete: Boolean
        get() = date is OptionalCalendar.CalendarWithValue
}
