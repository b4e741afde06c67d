/*
 * Streams changes of the room's issue execution and records the opened room, reporting only
 * completion.
 */
package com.torvinix.domain.repository

import com.torvinix.domain.entity.rooms.IssueExecutionShort
import io.reactivex.Completable
import io.reactivex.Observable

/**
 * State of the opened room's flow.
 */
interface RoomFlowRepository {
    /**
     * Emits an IssueExecutionShort for each change, the same type IssueListRepository streams.
     */
    fun issueExecutionChanged(): Observable<IssueExecutionShort>

    /**
     * Records the room with its task among the user's latest rooms; does nothing without a task.
     */
    fun saveOpenedRoom(): Completable
}
