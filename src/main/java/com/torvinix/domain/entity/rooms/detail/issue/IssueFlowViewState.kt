/*
 * Immutable snapshot of one room's issue screen, from which new states are made with copy(); only
 * room has no default.
 */
package com.torvinix.domain.entity.rooms.detail.issue

import com.torvinix.domain.entity.rooms.IssueExecutionShort
import com.torvinix.domain.entity.rooms.list.RoomInfo
import com.torvinix.domain.repository.issues.PreoTaskStatus

data class IssueFlowViewState(
    val room: RoomInfo,
    val editMode: Boolean = false,
    val hasChanges: Boolean = false,
    val issueExecution: IssueExecutionShort = IssueExecutionShort.empty(),
    val preoStatus: PreoTaskStatus? = null,
    val remarksCount: Int = 0,
    val closed: Boolean = false,
    val issuesExist: Boolean = false,
    val loadingDetails: Boolean = false,
    val loadingList: Boolean = false
) {
    /**
     * Set on every construction, copy() included, so it always matches the issueExecution the
     * state was built with.
     */
    val isTaskExecuting: Boolean = issueExecution.notEmpty()
}
