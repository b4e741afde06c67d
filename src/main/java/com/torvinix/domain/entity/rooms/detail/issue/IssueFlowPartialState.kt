/*
 * A closed set of partial-state updates for an issue flow, each subclass carrying one changed
 * value, so a when over them can be exhaustive without else.
 */
package com.torvinix.domain.entity.rooms.detail.issue

import com.torvinix.domain.entity.rooms.IssueExecutionShort
import com.torvinix.domain.repository.issues.PreoTaskStatus

sealed class IssueFlowPartialState {
    data class IssueExecution(val execution: IssueExecutionShort) : IssueFlowPartialState()
    data class PreoTaskExecuting(val value: Boolean) : IssueFlowPartialState()
    data class PreoStatus(val status: PreoTaskStatus) : IssueFlowPartialState()
    data class RemarksCount(val count: Int) : IssueFlowPartialState()
    data class HasUnsavedChanges(val flag: Boolean) : IssueFlowPartialState()
    data class IssuesExistence(val exist: Boolean) : IssueFlowPartialState()
    /**
     * A singleton because it carries no data; every use is the same instance.
     */
    object CloseIssueFlow : IssueFlowPartialState()
    /**
     * Pairs the loading flag with the IssueFragmentType it applies to.
     */
    data class Loading(val isLoading: Boolean, val screen: IssueFragmentType) : IssueFlowPartialState()
}
