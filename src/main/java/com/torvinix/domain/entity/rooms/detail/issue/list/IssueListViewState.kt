/*
 * Holds the whole issue list screen state as one immutable value, whose defaults give an empty
 * list with no preo task running.
 */
package com.torvinix.domain.entity.rooms.detail.issue.list

import com.torvinix.domain.entity.rooms.detail.issue.Issue
import com.torvinix.domain.entity.tasks.list.EquipmentType
import com.torvinix.domain.repository.issues.PreoTaskStatus

data class IssueListViewState(
    val issueInExecutionId: String = "",
    val selectedIssue: String = "",
    val issues: List<Issue> = listOf(),
    val equipments: List<EquipmentType> = listOf(),
    val scrollToIssueId: String = "",
    val preoTaskExecuting: Boolean = false,
    val preoTaskStatus: PreoTaskStatus? = null
) {
    /**
     * True only when a preo task is executing and its status is exactly NOT_COMPLETED; a null
     * status gives false.
     */
    val canDeleteTasks: Boolean
        get() = preoTaskExecuting && preoTaskStatus == PreoTaskStatus.NOT_COMPLETED
    /**
     * Declared in the body, so the compiler generates none; new fields must be added here by hand.
     */
    override fun toString(): String =
        "IssueListViewState(issueInExecutionId=$issueInExecutionId, selectedIssue=$selectedIssue, issues=$issues, equipments=$equipments, scrollToIssueId=$scrollToIssueId, preoTaskExecuting=$preoTaskExecuting, preoTaskStatus=$preoTaskStatus)"
}
