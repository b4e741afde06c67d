/*
 * Reports unsaved changes, the PREO status, the remark count and whether a PREO task is running,
 * and resumes or closes the PREO task.
 */
package com.torvinix.domain.repository.issues

import io.reactivex.Completable
import io.reactivex.Observable

/**
 * State of the room's issue flow and its PREO task.
 */
interface IssueFlowRepository {
    fun hasChanges(): Observable<Boolean>

    fun getPreoTaskStatus(): Observable<PreoTaskStatus>

    fun resumePreoTask(): Completable

    fun getRemarksCount(): Observable<Int>

    fun closePreoTask(): Completable

    fun userExecutePreoTask(): Observable<Boolean>
}
