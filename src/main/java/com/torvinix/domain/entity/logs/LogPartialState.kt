/*
 * Partial updates for the log screen: a chosen date, loaded or empty logs, nothing to delete for a
 * date, or a loading flag.
 */
package com.torvinix.domain.entity.logs

import com.torvinix.domain.entity.common.OptionalCalendar

sealed class LogPartialState {
    class Date(val date: OptionalCalendar) : LogPartialState()
    class LogResult(val logs: List<LogEntity>) : LogPartialState()
    object LogEmptyResult : LogPartialState()
    data class NothingToDelete(val date: String) : LogPartialState()

    class Loading(val loading: Boolean) : LogPartialState()
}
