/*
 * Models each kind of change that can reach the issue list screen as its own subclass, carrying
 * only the data for that change, such as an issue id, a loading flag or an error. Because the
 * class is sealed, all subtypes live here, so a `when` over them can be exhaustive.
 */
package com.torvinix.domain.entity.rooms.detail.issue.list

import com.torvinix.domain.entity.rooms.detail.issue.Issue
import com.torvinix.domain.entity.tasks.list.EquipmentType
import com.torvinix.domain.repository.issues.PreoTaskStatus

sealed class IssueListPartialState(private val displayMessage: String) {

    data class IssueExecuting(val issueId: String) :
        IssueListPartialState("Started currentExecution $issueId")

    data class IssueDeleted(val id: String) : IssueListPartialState("Issue Deleted")

    data class IssueReturned(val id: String) : IssueListPartialState("Issue Returned")

    data class PreoTaskExecuting(val value: Boolean) :
        IssueListPartialState("Screen open in preo task")

    data class Issues(val issues: List<Issue>) : IssueListPartialState("Issues $issues")

    data class ScrollToIssue(val issueId: String) :
        IssueListPartialState("ScrollToIssue $issueId")

    data class Error(val error: Throwable) : IssueListPartialState("Error $error")

    data class Loading(val loading: Boolean) : IssueListPartialState("Loading $loading")

    data class Equipments(val equipments: List<EquipmentType>) :
        IssueListPartialState("Equipments $equipments")

    data class IssueChosen(val issue: Issue) : IssueListPartialState("Issue chosen")

    data class PreoTaskStatusChanged(val status: PreoTaskStatus) :
        IssueListPartialState("Preo task Status changed")

    override fun toString(): String = displayMessage

    /**
     * Returns the same instance typed as the base class, so a subclass value can go where the base
     * type is expected without a cast.
     */
    fun partial(): IssueListPartialState = this
}
