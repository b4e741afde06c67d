/*
 * Drives the issue detail screen in MVI style. View intents and outside event streams (selected
 * issue, refresh requests, deletions, issue-exists changes, the task-context check) are each
 * turned into partial states and merged into one stream. That stream has three subscribers: one
 * shows error messages, one runs side effects such as loading notifications and refreshes, and a
 * reducer folds partials into the view state the view renders. Status changes and deletions read
 * the latest view state, so they depend on the state subscription made in bindIntents.
 */
package com.torvinix.presentation.presention.rooms.description.issue.detail

import com.torvinix.data.service.room.IssueExistsAction
import com.torvinix.data.service.room.NotSavedChangesHolder
import com.torvinix.data.system.ResourceManager
import com.torvinix.data.toothpick.qualifier.DetailsLoading
import com.torvinix.domain.entity.rooms.detail.issue.Issue
import com.torvinix.domain.entity.rooms.detail.issue.IssueAction
import com.torvinix.domain.entity.rooms.detail.issue.IssueFragmentType
import com.torvinix.domain.entity.rooms.detail.issue.ScrollToEvent
import com.torvinix.domain.entity.rooms.detail.issue.detail.IssueDetailedPartialState
import com.torvinix.domain.entity.rooms.detail.issue.detail.IssueDetailedViewState
import com.torvinix.domain.entity.rooms.detail.issue.detail.IssueDetalization
import com.torvinix.domain.interactor.rooms.issues.IssueDetailedInteractor
import com.torvinix.presentation.R
import com.torvinix.presentation.presention.base.BaseMviPresenter
import com.torvinix.presentation.system.message.SystemMessage
import com.torvinix.presentation.ui.rooms.detail.issue.LoadingNotifier

import io.reactivex.Observable
import io.reactivex.functions.BiFunction

import javax.inject.Inject

import timber.log.Timber

class IssueDetailedPresenter @Inject constructor(
        private val systemMessage: SystemMessage,
        private val resourceManager: ResourceManager,
        private val interactor: IssueDetailedInteractor,
        private val issueActions: IssueAction,
        private val issueExistsAction: IssueExistsAction,
        private val notSavedChangesHolder: NotSavedChangesHolder,
        private val scrollToEvent: ScrollToEvent,
        @DetailsLoading private val detailsLoadingNotifier: LoadingNotifier
                                 ) : BaseMviPresenter<IssueDetailedView, IssueDetailedViewState>() {
    override fun bindIntents() {
        val initialState = IssueDetailedViewState()

        // share() lets the three subscriptions below use one upstream subscription; without it
        // each interactor call such as getIssue would run once per subscriber.
        val actions = getActions().share()

        subscribeErrors(actions)
        subscribeActions(actions)

        // Partials that the reducer passes through as oldState give an equal state, so
        // distinctUntilChanged skips re-rendering them.
        subscribeViewState(actions.scan(initialState, stateReducer)
                                   .distinctUntilChanged(), IssueDetailedView::render)
    }

    private fun subscribeActions(actions: Observable<IssueDetailedPartialState>) {
        bind(actions.subscribe {
            // Only side effects happen here; state changes belong to stateReducer.
            when (it) {
                is IssueDetailedPartialState.Loading -> detailsLoadingNotifier.pushAction(it.loading to IssueFragmentType.Details)
                is IssueDetailedPartialState.IssueNotSelected -> detailsLoadingNotifier.pushAction(false to IssueFragmentType.Details)
                is IssueDetailedPartialState.MeasureStarted -> {
                    systemMessage.send(resourceManager.getString(R.string.issueMeasureCreated))
                    // refresh() feeds issueActions.refresh, which refreshAction turns into a new
                    // getIssue for the currently selected issue.
                    issueActions.refresh()
                }
                is IssueDetailedPartialState.StatusChanged -> {
                    systemMessage.send(resourceManager.getString(R.string.issueStatusChanged))
                    issueActions.refresh()
                }
            }
        })
    }

    private fun subscribeErrors(errors: Observable<IssueDetailedPartialState>) {
        // Error partials also reach stateReducer, whose else branch leaves the state as it was.
        bind(errors.ofType(IssueDetailedPartialState.Error::class.java)
                     .subscribe {
                         Timber.e(it.error)

                         when (it) {
                             is IssueDetailedPartialState.Error.ErrorLoading ->
                                 systemMessage.send(resourceManager.getString(R.string.couldNotLoadIssueDetalizationError))
                             is IssueDetailedPartialState.Error.ErrorCreatingMeasure ->
                                 systemMessage.send(resourceManager.getString(R.string.couldNotCreateIssueMeasureError))
                             is IssueDetailedPartialState.Error.ErrorChangingStatus ->
                                 systemMessage.send(resourceManager.getString(R.string.couldNotChangeIssueStatusError))
                         }
                     })
    }

    private val stateReducer: BiFunction<IssueDetailedViewState, IssueDetailedPartialState, IssueDetailedViewState> = BiFunction { oldState, partial ->
        Timber.e(partial.toString())

        // IssueNotSelected clears the issue and the executing flag but keeps issueExists, editMode
        // and isRO. Loading, MeasureStarted, StatusChanged and errors return oldState.
        when (partial) {
            is IssueDetailedPartialState.LoadedIssue -> oldState.copy(issue = partial.issue, isExecuting = partial.isExecuting, currentExecuting = partial.currentExecuting)
            is IssueDetailedPartialState.IssuesExists -> oldState.copy(issueExists = partial.issuesExists)
            is IssueDetailedPartialState.IssueNotSelected -> oldState.copy(issue = null, isExecuting = false)
            is IssueDetailedPartialState.PreoTaskExecuting -> oldState.copy(editMode = partial.value, isRO = partial.isRO)
            else -> oldState
        }
    }

    private fun getActions(): Observable<IssueDetailedPartialState> {

        // Scroll requests go straight to scrollToEvent and never enter the state stream.
        bind(intent(IssueDetailedView::requireScrollTo).subscribe { scrollToEvent.scrollTo(it) })


        // Partials from this check are merged unchanged; the reducer reads PreoTaskExecuting into
        // editMode and isRO.
        val checkIsPreoTaskAction = interactor.checkPREOTaskContext()

        // A status tap is paired with the issue in the latest state. Taps before any
        // IssueDetalization is in state are dropped, because withLatestFrom has no value yet.
        // switchMap abandons a status change still running when a newer tap arrives.
        val changeStatusAction = intent(IssueDetailedView::changeStatus)
                .withLatestFrom(viewStateObservable.filter { it.issue != null }.map { it.issue }
                                        .ofType(IssueDetalization::class.java)) { status, issue -> interactor.changeStatus(issue, status.first, status.second) }
                .switchMap { it }

        // && binds before ||, so exists=false yields false and exists=true yields true, whatever
        // the state holds.
        val issueExistAction = issueExistsAction.issueExistChanges()
                .withLatestFrom(viewStateObservable) { exists, state ->
                    IssueDetailedPartialState.IssuesExists(exists || state.issue != null && exists)
                }


        // Deselects the shown issue when it gets deleted
        val deletedIssueAction = notSavedChangesHolder.deleteItemNotifications()
                .switchMapWithLastState {
                    // Only a deleted uuid equal to the shown issue's uuid deselects it; other
                    // deletions emit nothing.
                    if (issue?.uuid == it) Observable.just(IssueDetailedPartialState.IssueNotSelected.partial())
                    else Observable.empty<IssueDetailedPartialState>()
                }

        // Each refresh signal reads the selected issue once, skips the not-selected placeholder
        // and reloads it. A reload still running when a newer signal comes is dropped.
        val refreshAction = issueActions.refresh
                .switchMap { issueActions.issues.take(1) }
                .filter { issue -> issue != Issue.notSelected() }
                .switchMap { interactor.getIssue(it.uuid) }

        val loadIssueAction = issueActions.issues
                .switchMap { issue ->

                    if (issue != Issue.notSelected()) {
                        // switchMap cancels loading of the previous selection when the selection
                        // changes.
                        interactor.getIssue(issue.uuid)
                    } else {
                        Observable.just(IssueDetailedPartialState.IssueNotSelected)
                    }
                }

        val startExecutingAction = intent(IssueDetailedView::startExecuting)
                .switchMap {
                    // These streams are subscribed anew on each tap, so execution starts on the
                    // first LoadedIssue they produce and then stops listening.
                    Observable.merge(loadIssueAction, refreshAction)
                            .ofType(IssueDetailedPartialState.LoadedIssue::class.java)
                            .take(1)
                }
                .switchMap { interactor.startExecuting(it.issue) }


        // All sources emit into one stream; the order in the list sets no priority.
        return Observable.merge(listOf(
                startExecutingAction,
                changeStatusAction,
                loadIssueAction,
                refreshAction,
                issueExistAction,
                checkIsPreoTaskAction,
                deletedIssueAction
                                      ))

    }
}
