/*
 * Creates, lists, saves and deletes remarks. newRemark is synchronous, and saveRemark emits a
 * Remark back.
 */
package com.torvinix.domain.repository.issues

import com.torvinix.domain.entity.rooms.detail.issue.remark.Remark
import io.reactivex.Completable
import io.reactivex.Observable

/**
 * Remarks of the room's preliminary survey.
 */
interface RemarkRepository {
    fun saveRemark(remark: Remark): Observable<Remark>

    /**
     * An unsaved remark (empty id) by the current user, dated now.
     */
    fun newRemark(): Remark

    fun getRemarkList(): Observable<List<Remark>>

    fun deleteRemark(remark: Remark): Completable
}
