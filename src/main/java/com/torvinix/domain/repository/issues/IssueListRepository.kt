/*
 * Lists the room's issues filtered by equipment and two filter types, loads equipment, returns or
 * deletes issues, and checks the current execution.
 */
package com.torvinix.domain.repository.issues

import com.torvinix.domain.entity.rooms.IssueExecutionShort
import com.torvinix.domain.entity.rooms.detail.issue.Issue
import com.torvinix.domain.entity.rooms.detail.issue.list.IssueFilter
import com.torvinix.domain.entity.tasks.list.EquipmentType
import io.reactivex.Completable
import io.reactivex.Observable

/**
 * Issues of the opened room.
 */
interface IssueListRepository {
    fun issueExecutionChanged(): Observable<IssueExecutionShort>

    fun returnIssue(id: String): Completable

    fun userExecutePreoTask(): Observable<Boolean>

    fun checkCurrentIssueExecution(): Completable

    fun deleteIssue(id: String): Completable

    /**
     * Takes a general filter and a separate PREO filter, both of the same FilterType.
     */
    fun getIssues(
        equipment: EquipmentType,
        filter: IssueFilter.FilterType,
        preoFilter: IssueFilter.FilterType
    ): Observable<List<Issue>>

    fun loadEquipments(): Observable<List<EquipmentType>>

    /**
     * A synchronous call that takes whether any issues exist.
     */
    fun notifyIssuesExists(isExists: Boolean)
}
