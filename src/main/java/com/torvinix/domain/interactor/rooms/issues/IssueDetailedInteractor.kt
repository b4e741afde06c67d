/*
 * Turns issue-detail operations into streams of IssueDetailedPartialState for a view to fold into
 * its state. Three of the four methods wrap one repository call in the same envelope.
 * Loading(true) comes first, then the mapped results, then Loading(false), and any error is
 * swapped for a matching Error state. checkPREOTaskContext has no such envelope, so its errors
 * reach the subscriber.
 */
package com.torvinix.domain.interactor.rooms.issues

import com.torvinix.domain.entity.rooms.detail.issue.detail.IssueDetailedPartialState
import com.torvinix.domain.entity.rooms.detail.issue.detail.IssueDetailedPartialState.Error
import com.torvinix.domain.entity.rooms.detail.issue.detail.IssueDetailedPartialState.IssuesExists
import com.torvinix.domain.entity.rooms.detail.issue.detail.IssueDetailedPartialState.LoadedIssue
import com.torvinix.domain.entity.rooms.detail.issue.detail.IssueDetailedPartialState.Loading
import com.torvinix.domain.entity.rooms.detail.issue.detail.IssueDetailedPartialState.MeasureStarted
import com.torvinix.domain.entity.rooms.detail.issue.detail.IssueDetailedPartialState.PreoTaskExecuting
import com.torvinix.domain.entity.rooms.detail.issue.detail.IssueDetailedPartialState.StatusChanged
import com.torvinix.domain.entity.rooms.detail.issue.detail.IssueDetalization
import com.torvinix.domain.entity.rooms.detail.issue.detail.IssueDetalization.IssueStatus
import com.torvinix.domain.repository.SurveyTypeFilterProvider
import com.torvinix.domain.repository.issues.IssueDetailedRepository
import com.torvinix.domain.repository.issues.IssueExecutingRepository
import io.reactivex.Observable
import io.reactivex.Single
import javax.inject.Inject

class IssueDetailedInteractor @Inject constructor(
    private val executingRepository: IssueExecutingRepository,
    private val repository: IssueDetailedRepository,
    private val surveyTypeFilterProvider: SurveyTypeFilterProvider
) {
    /**
     * onErrorReturn sits after startWith and before concatWith, so a failure still gives
     * Loading(true), then ErrorCreatingMeasure, then Loading(false). The final Loading(false)
     * comes only once the repository stream completes or fails.
     */
    fun startExecuting(issue: IssueDetalization): Observable<IssueDetailedPartialState> {
        return executingRepository.startExecuting(issue.uuid, issue.status)
            .map { MeasureStarted(it).partial() }
            .startWith(Loading(true))
            .onErrorReturn { Error.ErrorCreatingMeasure(it) }
            .concatWith(Single.just(Loading(false)))
    }

    /**
     * setStatus yields no item, so toSingleDefault(Unit) turns its completion into one value that
     * map can replace with StatusChanged.
     */
    fun changeStatus(issue: IssueDetalization, status: IssueStatus, comment: String): Observable<IssueDetailedPartialState> {
        return repository.setStatus(issue.uuid, status, comment)
            .toSingleDefault(Unit).toObservable()
            .map { StatusChanged.partial() }
            .startWith(Loading(true))
            .onErrorReturn { Error.ErrorChangingStatus(it) }
            .concatWith(Single.just(Loading(false)))
    }

    /**
     * hasROType() is read again for each emission of userExecutePreoTask, so each
     * PreoTaskExecuting carries the flag as it is at that moment.
     */
    fun checkPREOTaskContext(): Observable<IssueDetailedPartialState> {
        return repository.userExecutePreoTask()
            .flatMap {
                val isRO = surveyTypeFilterProvider.hasROType()
                Observable.just<IssueDetailedPartialState>(PreoTaskExecuting(it, isRO))
            }
    }

    /**
     * On success the order is Loading(true), then one LoadedIssue per emitted issue with
     * isExecuting and currentExecution queried at that moment, then IssuesExists(true) once
     * getIssue completes, then Loading(false). On failure, ErrorLoading takes the place of
     * IssuesExists.
     */
    fun getIssue(issueId: String): Observable<IssueDetailedPartialState> {
        return repository.getIssue(issueId)
            .map { LoadedIssue(it, repository.isExecuting(it.uuid), repository.currentExecution()).partial() }
            .concatWith(Observable.just(IssuesExists(true)))
            .startWith(Loading(true))
            .onErrorReturn { Error.ErrorLoading(it) }
            .concatWith(Single.just(Loading(false)))
    }
}
