/*
 * Immutable state for one issue's detail screen; every field has a default, so the no-argument
 * constructor yields a state with no issue loaded.
 */
package com.torvinix.domain.entity.rooms.detail.issue.detail

import com.torvinix.domain.entity.rooms.IssueExecutionShort

data class IssueDetailedViewState(
    val issue: IssueDetalization? = null,
    val editMode: Boolean = false,
    val issueExists: Boolean = false,
    val currentExecuting: IssueExecutionShort = IssueExecutionShort.empty(),
    val isExecuting: Boolean = false,
    val isRO: Boolean = false
)
