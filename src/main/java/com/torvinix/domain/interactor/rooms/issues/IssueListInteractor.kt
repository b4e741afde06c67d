/*
 * Produces the issue list screen's IssueListPartialState streams and keeps the shared selection
 * held by IssueAction in step with them. Loading a filtered list tells the repository whether any
 * issues exist, and it clears the selection when the selected issue is no longer in the list. An
 * execution change selects the issue now being executed. Deletion, return, equipment loading and
 * the PREO flag are plain mappings of repository calls.
 */
package com.torvinix.domain.interactor.rooms.issues

import com.torvinix.domain.entity.rooms.detail.issue.Issue
import com.torvinix.domain.entity.rooms.detail.issue.Issue.IssueStatus
import com.torvinix.domain.entity.rooms.detail.issue.IssueAction
import com.torvinix.domain.entity.rooms.detail.issue.list.IssueFilter
import com.torvinix.domain.entity.rooms.detail.issue.list.IssueListPartialState
import com.torvinix.domain.entity.rooms.detail.issue.list.IssueListPartialState.Equipments
import com.torvinix.domain.entity.rooms.detail.issue.list.IssueListPartialState.Error
import com.torvinix.domain.entity.rooms.detail.issue.list.IssueListPartialState.IssueChosen
import com.torvinix.domain.entity.rooms.detail.issue.list.IssueListPartialState.IssueDeleted
import com.torvinix.domain.entity.rooms.detail.issue.list.IssueListPartialState.IssueExecuting
import com.torvinix.domain.entity.rooms.detail.issue.list.IssueListPartialState.IssueReturned
import com.torvinix.domain.entity.rooms.detail.issue.list.IssueListPartialState.Issues
import com.torvinix.domain.entity.rooms.detail.issue.list.IssueListPartialState.Loading
import com.torvinix.domain.entity.rooms.detail.issue.list.IssueListPartialState.PreoTaskExecuting
import com.torvinix.domain.entity.tasks.list.EquipmentType
import com.torvinix.domain.repository.issues.IssueListRepository
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import javax.inject.Inject

class IssueListInteractor @Inject constructor(
    private val repository: IssueListRepository,
    private val issueActions: IssueAction
) {
    /**
     * Every change maps to IssueExecuting. Only a non-empty one also selects that issue before the
     * state is emitted, building it from the id and type with status NONE.
     */
    fun issueExecutionChanges(): Observable<IssueListPartialState> {
        return repository.issueExecutionChanged()
            .doOnNext {
                if (it.notEmpty()) {
                    issueActions.chosen(Issue(it.issueId, IssueStatus.NONE, false, "", it.issueType))
                }
            }
            .map { IssueExecuting(it.issueId) }
    }

    /**
     * For each list, notifyIssuesExists learns whether it is non-empty. The list is then emitted
     * as Issues, merged with an IssueChosen if the selection had to be cleared. Errors become
     * Error, followed by Loading(false).
     */
    fun getIssues(
        equipment: EquipmentType,
        filter: IssueFilter.FilterType,
        preoFilter: IssueFilter.FilterType
    ): Observable<IssueListPartialState> {
        return repository.getIssues(equipment, filter, preoFilter)
            .doOnNext { repository.notifyIssuesExists(it.isNotEmpty()) }
            .flatMap {
                clearSelectionIfNotContainsInFiltered(it)
                    .mergeWith(Observable.just(Issues(it).partial()))
            }
            .startWith(Loading(true))
            .onErrorReturn { Error(it) }
            .concatWith(Single.just(Loading(false)))
    }

    fun checkPREOTaskContext(): Observable<IssueListPartialState> {
        return repository.userExecutePreoTask()
            .map { PreoTaskExecuting(it) }
    }

    /**
     * Reads the current selection once through take(1) and clears it only if no issue in the list
     * shares its uuid. For example, selected "b" with list [a, c] calls chosen(notSelected) and
     * emits one IssueChosen, while list [a, b] emits nothing. An empty list clears whatever value
     * issues holds.
     */
    private fun clearSelectionIfNotContainsInFiltered(filteredIssues: List<Issue>): Observable<IssueListPartialState> {
        return issueActions.issues.take(1)
            .filter { selectedIssue -> filteredIssues.none { it.uuid == selectedIssue.uuid } }
            .doOnNext { issueActions.chosen(Issue.notSelected()) }
            .map { IssueChosen(Issue.notSelected()) }
    }


    /**
     * IssueDeleted comes only after the repository completes. A failure reaches the subscriber
     * without any loading or error state.
     */
    fun deleteIssue(id: String): Observable<IssueListPartialState> {
        return repository.deleteIssue(id)
            .andThen(Observable.just<IssueListPartialState>(IssueDeleted(id).partial()))
    }

    fun returnIsssue(id: String): Observable<IssueListPartialState> {
        return repository.returnIssue(id)
            .andThen(Observable.just<IssueListPartialState>(IssueReturned(id).partial()))
    }

    fun loadEquipments(): Observable<IssueListPartialState> {
        return repository.loadEquipments().map { Equipments(it).partial() }
    }

    /**
     * Passed straight through from the repository, so callers get its completion or error
     * unchanged.
     */
    fun checkIssueExecuting(): Completable = repository.checkCurrentIssueExecution()
}
