/*
 * Partial updates for the issue detail screen, each built with the text its toString returns for
 * logging; the Error branch groups failures and carries their Throwable.
 */
package com.torvinix.domain.entity.rooms.detail.issue.detail

import com.torvinix.domain.entity.rooms.IssueExecutionShort

sealed class IssueDetailedPartialState(private val logMessage: String) {
    override fun toString() = logMessage
    /**
     * Returns this typed as the base class, so streams of different subclasses can be merged as
     * one type.
     */
    fun partial() = this

    data class Loading(val loading: Boolean) : IssueDetailedPartialState("Loading $loading")

    /**
     * Carries the loaded issue along with whether an execution is running and which one it is.
     */
    data class LoadedIssue(
        val issue: IssueDetalization,
        val isExecuting: Boolean,
        val currentExecuting: IssueExecutionShort
    ) : IssueDetailedPartialState("LoadedIssue $issue")

    data class MeasureStarted(val measureId: String) :
        IssueDetailedPartialState("MeasureStarted $measureId")

    data class IssuesExists(val issuesExists: Boolean) :
        IssueDetailedPartialState("IssueExists $issuesExists")

    object IssueNotSelected : IssueDetailedPartialState("Issue not selected")
    object StatusChanged : IssueDetailedPartialState("StatusChanged")
    data class PreoTaskExecuting(val value: Boolean, val isRO: Boolean) :
        IssueDetailedPartialState("Screen open in preo task")

    /**
     * The log text is name, a comma, then the throwable's toString, e.g. "ErrorLoading,
     * java.io.IOException: timeout"; subclasses override error so it counts in data class
     * equality.
     */
    sealed class Error(
        open val error: Throwable,
        name: String
    ) : IssueDetailedPartialState("$name, $error") {
        data class ErrorLoading(override val error: Throwable) : Error(error, "ErrorLoading")
        data class ErrorChangingStatus(override val error: Throwable) :
            Error(error, "ErrorChangingStatus")

        data class ErrorCreatingMeasure(override val error: Throwable) :
            Error(error, "ErrorCreatingMeasure")
    }
}
