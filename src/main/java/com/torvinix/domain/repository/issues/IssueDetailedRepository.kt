/*
 * Loads one issue and sets its status with a comment. It also tells synchronously whether the
 * issue is the one executing, and exposes the current execution and whether a PREO task is
 * running.
 */
package com.torvinix.domain.repository.issues

import com.torvinix.domain.entity.rooms.IssueExecutionShort
import com.torvinix.domain.entity.rooms.detail.issue.detail.IssueDetalization
import io.reactivex.Completable
import io.reactivex.Observable

/**
 * One issue of the opened room.
 */
interface IssueDetailedRepository {
    fun setStatus(
        issueId: String,
        status: IssueDetalization.IssueStatus,
        comment: String
    ): Completable

    fun userExecutePreoTask(): Observable<Boolean>

    /**
     * True when [issueId] is the issue currently executed.
     */
    fun isExecuting(issueId: String): Boolean

    fun getIssue(issueId: String): Observable<IssueDetalization>

    /**
     * Synchronous, returning the current execution directly.
     */
    fun currentExecution(): IssueExecutionShort
}
