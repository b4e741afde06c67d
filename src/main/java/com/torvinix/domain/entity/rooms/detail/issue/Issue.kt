/*
 * An issue with a status and a type, plus a factory for a placeholder issue.
 */
package com.torvinix.domain.entity.rooms.detail.issue

data class Issue(
    val uuid: String,
    val status: IssueStatus,
    val deletedOnCurrentPreo: Boolean = false,
    val name: String,
    val type: IssueType
) {
    enum class IssueStatus {
        NONE, COMPLETED, REJECTED
    }

    enum class IssueType {
        IO, RO
    }

    companion object {
        /**
         * Builds a new placeholder on each call: empty uuid and name, NONE status, RO type.
         */
        fun notSelected(): Issue {
            return Issue("", IssueStatus.NONE, false, "", IssueType.RO)
        }
    }
}
