/*
 * Exposes the PREO task side of the issue flow as IssueFlowPartialState streams. They report
 * whether the user is executing a PREO task, the task's status and remark count, and unsaved
 * changes, and they toggle the task between completed and not completed. Status and remark count
 * are loaded only while the task is reported as executing.
 */
package com.torvinix.domain.interactor.rooms.issues

import com.torvinix.domain.entity.rooms.detail.issue.IssueFlowPartialState
import com.torvinix.domain.entity.rooms.detail.issue.IssueFlowPartialState.HasUnsavedChanges
import com.torvinix.domain.entity.rooms.detail.issue.IssueFlowPartialState.PreoStatus
import com.torvinix.domain.entity.rooms.detail.issue.IssueFlowPartialState.PreoTaskExecuting
import com.torvinix.domain.entity.rooms.detail.issue.IssueFlowPartialState.RemarksCount
import com.torvinix.domain.repository.issues.IssueFlowRepository
import com.torvinix.domain.repository.issues.PreoTaskStatus
import io.reactivex.Observable
import javax.inject.Inject

class IssueFlowInteractor @Inject constructor(
    private val repository: IssueFlowRepository
) {
    /**
     * Each emission gives PreoTaskExecuting, and a true one also merges in the status and remarks
     * streams. flatMap keeps inner streams from earlier emissions subscribed, so two true
     * emissions run two sets of those streams.
     */
    fun checkPREOTaskContext(): Observable<IssueFlowPartialState> {
        return repository.userExecutePreoTask()
            .flatMap {
                val taskExecuting = Observable.just<IssueFlowPartialState>(PreoTaskExecuting(it))
                if (it) taskExecuting.mergeWith(loadPreoTaskInfo()) else taskExecuting
            }
    }

    fun hasChanges(): Observable<IssueFlowPartialState> {
        return repository.hasChanges().map { HasUnsavedChanges(it) }
    }

    private fun loadPreoTaskInfo(): Observable<IssueFlowPartialState> {
        return getPreoTaskStatus().mergeWith(getRemarksCount())
    }

    /**
     * COMPLETED is emitted only after closePreoTask completes. If it fails, the error is passed on
     * and no status is emitted.
     */
    private fun closePreoTask(): Observable<IssueFlowPartialState> {
        return repository.closePreoTask()
            .andThen(Observable.just<IssueFlowPartialState>(PreoStatus(PreoTaskStatus.COMPLETED)))
    }

    fun getRemarksCount(): Observable<IssueFlowPartialState> {
        return repository.getRemarksCount().map { RemarksCount(it) }
    }

    private fun resumePreoTask(): Observable<IssueFlowPartialState> {
        return repository.resumePreoTask()
            .andThen(Observable.just<IssueFlowPartialState>(PreoStatus(PreoTaskStatus.NOT_COMPLETED)))
    }

    /**
     * Toggles the task. COMPLETED resumes it and emits NOT_COMPLETED, while any other value, null
     * included, closes it and emits COMPLETED.
     */
    fun changePreoStatus(previousStatus: PreoTaskStatus?): Observable<IssueFlowPartialState> {
        return if (previousStatus == PreoTaskStatus.COMPLETED) resumePreoTask() else closePreoTask()
    }

    private fun getPreoTaskStatus(): Observable<IssueFlowPartialState> {
        return repository.getPreoTaskStatus().map { PreoStatus(it) }
    }
}
