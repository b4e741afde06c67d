/*
 * Gives the room flow two repository calls, passed on unmapped: the stream of issue execution
 * changes and the Completable that stores the opened room.
 */
package com.torvinix.domain.interactor.rooms

import com.torvinix.domain.entity.rooms.IssueExecutionShort
import com.torvinix.domain.repository.RoomFlowRepository

import io.reactivex.Completable
import io.reactivex.Observable

import javax.inject.Inject

class RoomFlowInteractor @Inject constructor(
    private val repository: RoomFlowRepository
) {

    fun issueExecutionChanged(): Observable<IssueExecutionShort> = repository.issueExecutionChanged()

    fun saveOpenedRoom(): Completable = repository.saveOpenedRoom()
}
