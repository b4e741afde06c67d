/*
 * Runs the issue flow screen in MVI style. getActions merges view intents, interactor streams,
 * issue execution changes, issue existence flags and two loading notifiers into one shared stream
 * of partial states. bindIntents feeds that stream to PREO status publishing and to stateReducer,
 * which folds the partial states into rendered IssueFlowViewState values.
 */
package com.torvinix.presentation.presention.rooms.description.issue.flow

import com.torvinix.data.service.preview.provider.IssueExecutionProvider
import com.torvinix.data.toothpick.qualifier.DetailsLoading
import com.torvinix.data.toothpick.qualifier.IssuesExistenceQualifier
import com.torvinix.data.toothpick.qualifier.ListLoading
import com.torvinix.data.toothpick.qualifier.PreoTaskStatusQualifier
import com.torvinix.data.toothpick.qualifier.RoomInfoQualifier
import com.torvinix.domain.entity.rooms.detail.drawing.ConsumerWrapper
import com.torvinix.domain.entity.rooms.detail.drawing.ObservableWrapper
import com.torvinix.domain.entity.rooms.detail.issue.IssueFlowPartialState
import com.torvinix.domain.entity.rooms.detail.issue.IssueFlowViewState
import com.torvinix.domain.entity.rooms.detail.issue.IssueFragmentType
import com.torvinix.domain.entity.rooms.list.RoomInfo
import com.torvinix.domain.interactor.rooms.issues.IssueFlowInteractor
import com.torvinix.domain.repository.issues.PreoTaskStatus
import com.torvinix.presentation.presention.base.BaseMviPresenter
import com.torvinix.presentation.system.message.SystemMessage
import com.torvinix.presentation.ui.rooms.detail.issue.LoadingNotifier

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.BiFunction

import javax.inject.Inject

class IssueFlowPresenter @Inject constructor(
        private val systemMessage: SystemMessage,
        private val issueExecutionProvider: IssueExecutionProvider,
        @RoomInfoQualifier private val room: RoomInfo,
        @PreoTaskStatusQualifier private val preoStatusConsumer: ConsumerWrapper<PreoTaskStatus>,
        private val interactor: IssueFlowInteractor,
        @IssuesExistenceQualifier private val issueExistence: ObservableWrapper<Boolean>,
        @ListLoading private val listLoadingNotifier: LoadingNotifier,
        @DetailsLoading private val detailsLoadingNotifier: LoadingNotifier
) : BaseMviPresenter<IssueFlowView, IssueFlowViewState>() {

    /**
     * Each partial state overwrites only its own field through copy, so sources may emit in any
     * order without clobbering each other.
     */
    private val stateReducer: BiFunction<IssueFlowViewState, IssueFlowPartialState, IssueFlowViewState> = BiFunction { oldState, action ->
        when (action) {
            is IssueFlowPartialState.HasUnsavedChanges -> oldState.copy(hasChanges = action.flag)
            is IssueFlowPartialState.IssueExecution -> oldState.copy(issueExecution = action.execution)
            is IssueFlowPartialState.PreoTaskExecuting -> oldState.copy(editMode = action.value)
            is IssueFlowPartialState.PreoStatus -> oldState.copy(preoStatus = action.status)
            is IssueFlowPartialState.RemarksCount -> oldState.copy(remarksCount = action.count)
            // Matched by equality, not type; nothing else touches closed, so once set it stays
            // true.
            IssueFlowPartialState.CloseIssueFlow -> oldState.copy(closed = true)
            is IssueFlowPartialState.IssuesExistence -> oldState.copy(issuesExist = action.exist)
            is IssueFlowPartialState.Loading -> manageLoading(action.isLoading, action.screen, oldState)
        }
    }

    override fun bindIntents() {
        // Only the room is supplied; every other field keeps its IssueFlowViewState default until
        // a partial state replaces it.
        val initialState = IssueFlowViewState(room)

        val actions = getActions()

        subscribeNews(actions)
        // scan emits initialState first, then one reduced state per partial state, each passed to
        // render.
        subscribeViewState(actions.scan(initialState, stateReducer), IssueFlowView::render)
    }

    private fun getActions(): Observable<IssueFlowPartialState> {
        val checkTaskAction = interactor.checkPREOTaskContext()
        val hasChanges = interactor.hasChanges()
        val issueExecutionChangesActions = issueExecutionProvider.issueExecutionChanges().map { IssueFlowPartialState.IssueExecution(it) }
        // switchMap drops a still-running remarks count request when the dialog closes again, so
        // only the latest count is reduced.
        val remarkDialogClosedIntent = intent(IssueFlowView::dialogClossedIntent).switchMap { interactor.getRemarksCount() }
        // concatWith subscribes to the Single only after the status change completes, so
        // CloseIssueFlow follows it; if the change errors, the close is never emitted.
        val closedAgreement = intent(IssueFlowView::closeAgreementIntent)
                .switchMap { interactor.changePreoStatus(PreoTaskStatus.NOT_COMPLETED).concatWith(Single.just(IssueFlowPartialState.CloseIssueFlow)) }
        val issuesExist = issueExistence.toObservable().map { IssueFlowPartialState.IssuesExistence(it) }
        // The pair's first and second parts go to Loading in that order; Observable.just yields
        // exactly one action per notifier item.
        val listLoadingActions = listLoadingNotifier.get().switchMap { Observable.just(IssueFlowPartialState.Loading(it.first,it.second)) }
        val detailsLoadingActions = detailsLoadingNotifier.get().switchMap { Observable.just(IssueFlowPartialState.Loading(it.first,it.second)) }
        // preoStatus is not a member of this presenter; it resolves through the lambda scope that
        // switchMapWithLastState provides, since the intent itself carries only Unit.
        val changeStatusActions = intent(IssueFlowView::changePreoStatus).switchMapWithLastState {
            interactor.changePreoStatus(preoStatus)
        }
        return Observable.merge(listOf(
                checkTaskAction,
                issueExecutionChangesActions,
                changeStatusActions,
                remarkDialogClosedIntent,
                hasChanges,
                closedAgreement,
                issuesExist,
                listLoadingActions,
                detailsLoadingActions))
                .share()
    }

    // Forwards side effects (PREO status changes) to the shared consumer
    private fun subscribeNews(actions: Observable<IssueFlowPartialState>) {
        // fromCallable runs publishNews once per action when subscribed; the Unit it emits is
        // discarded.
        actions.switchMapWithLastState {
            Observable.fromCallable { publishNews(it) }
        }.subscribe().bind()
    }

    /**
     * Only PreoStatus actions leave the presenter here; all others only change the rendered state.
     */
    private fun publishNews(action: IssueFlowPartialState) {
        when (action) {
            is IssueFlowPartialState.PreoStatus -> preoStatusConsumer.accept(action.status)
        }
    }

    /**
     * Any screen other than Details updates loadingList. For example, details true shows progress,
     * then list true and details false keep it shown, and only list false hides it.
     */
    private fun manageLoading(isLoading: Boolean, screen: IssueFragmentType, oldState: IssueFlowViewState) = (if (screen == IssueFragmentType.Details)
        oldState.copy(loadingDetails = isLoading)
    else
        oldState.copy(loadingList = isLoading)).also {
        systemMessage.showProgress(it.loadingDetails || it.loadingList)
    }
}
