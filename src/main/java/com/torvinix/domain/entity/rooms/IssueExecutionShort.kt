/*
 * Short issue-execution record whose all-blank, RO-typed instance serves as the empty sentinel.
 */
package com.torvinix.domain.entity.rooms

import com.torvinix.domain.entity.rooms.detail.issue.Issue

data class IssueExecutionShort(val id: String, val issueId: String, val name: String, val issueType: Issue.IssueType) {
    companion object {
        fun empty() = IssueExecutionShort("", "", "", Issue.IssueType.RO)
    }

    /**
     * Data-class equality compares all four fields against that sentinel.
     */
    fun isEmpty() = this == empty()
    fun notEmpty() = !isEmpty()
}
