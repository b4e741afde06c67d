/*
 * Immutable description of one issue with its work status, its approval outcome and the
 * commentaries tied to rejection or refusal.
 */
package com.torvinix.domain.entity.rooms.detail.issue.detail

data class IssueDetalization(
    val name: String,
    val uuid: String,
    val status: IssueStatus,
    val approval: ApprovalStatus,
    val rejectedCommentary: String,
    val willNotWorkCommentary: String,
    val description: String = "",
    val completionCreated: Boolean
) {
    enum class IssueStatus { NEW, COMPLETED, WILL_NOT_WORK, NONE }
    enum class ApprovalStatus { NONE, APPROVED, REJECTED }
}
