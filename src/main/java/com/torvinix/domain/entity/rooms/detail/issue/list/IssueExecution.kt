/*
 * Records one execution of an issue in a room, pairing the executor's outcome with the approver's
 * verdict and both comments.
 */
package com.torvinix.domain.entity.rooms.detail.issue.list

data class IssueExecution(
    val uuid: String,
    val issueId: String,
    val roomId: String,
    val executorStatus: ExecutorCompletionStatus,
    val approvalStatus: ApprovalCompletionStatus,
    val approvalComment: String = "",
    val willNotWorkComment: String = ""
) {
    /**
     * Uses data-class equality against notExist(), so any execution whose every field matches that
     * value reports false.
     */
    fun exists(): Boolean = this != notExist()

    enum class ExecutorCompletionStatus {
        NONE, COMPLETED, WILL_NOT_WORK
    }

    enum class ApprovalCompletionStatus {
        NONE, DONE, REWORK
    }

    companion object {
        fun notExist() = IssueExecution(
            "", "", "", ExecutorCompletionStatus.NONE, ApprovalCompletionStatus.NONE, ""
        )
    }
}
