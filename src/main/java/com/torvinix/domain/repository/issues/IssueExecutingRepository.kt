/*
 * Starts an issue's execution from its previous status and emits a String result.
 */
package com.torvinix.domain.repository.issues

import com.torvinix.domain.entity.rooms.detail.issue.detail.IssueDetalization.IssueStatus
import io.reactivex.Observable

/**
 * Starts executing an issue.
 */
interface IssueExecutingRepository {
    fun startExecuting(issueId: String, oldStatus: IssueStatus): Observable<String>
}
