/*
 * Drives the issue list screen as an MVI presenter. View intents, interactor streams and shared
 * event sources are each mapped to IssueListPartialState values and merged into one shared stream.
 * reduceState folds that stream into an IssueListViewState, which is then rendered. The same
 * merged stream also feeds a side-effect subscriber that forwards loading flags and shows errors.
 * Each reduced state tells issueExistenceConsumer whether the list is non-empty, and every issue
 * choice is echoed to the shared IssueAction.
 */
package com.torvinix.presentation.presention.rooms.description.issue.list

import com.torvinix.data.system.ResourceManager
import com.torvinix.data.toothpick.qualifier.IssuesExistenceQualifier
import com.torvinix.data.toothpick.qualifier.ListLoading
import com.torvinix.data.toothpick.qualifier.PreoTaskStatusQualifier
import com.torvinix.domain.entity.rooms.detail.drawing.ConsumerWrapper
import com.torvinix.domain.entity.rooms.detail.drawing.ObservableWrapper
import com.torvinix.domain.entity.rooms.detail.issue.Issue
import com.torvinix.domain.entity.rooms.detail.issue.IssueAction
import com.torvinix.domain.entity.rooms.detail.issue.IssueFragmentType
import com.torvinix.domain.entity.rooms.detail.issue.ScrollToEvent
import com.torvinix.domain.entity.rooms.detail.issue.list.IssueFilter
import com.torvinix.domain.entity.rooms.detail.issue.list.IssueListPartialState
import com.torvinix.domain.entity.rooms.detail.issue.list.IssueListViewState
import com.torvinix.domain.entity.tasks.list.EquipmentType
import com.torvinix.domain.interactor.rooms.issues.IssueListInteractor
import com.torvinix.domain.repository.issues.PreoTaskStatus
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.subscribeBy
import com.torvinix.presentation.presention.base.BaseMviPresenter
import com.torvinix.presentation.system.message.SystemMessage
import com.torvinix.presentation.ui.rooms.detail.issue.LoadingNotifier
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function3
import io.reactivex.functions.Function4
import javax.inject.Inject
import timber.log.Timber

class IssueListPresenter @Inject constructor(
    private val interactor: IssueListInteractor,
    private val resourceManager: ResourceManager,
    private val systemMessage: SystemMessage,
    private val issueActions: IssueAction,
    @PreoTaskStatusQualifier private val preoTaskStatus: ObservableWrapper<PreoTaskStatus>,
    private val scrollToEvent: ScrollToEvent,
    @IssuesExistenceQualifier private val issueExistenceConsumer: ConsumerWrapper<Boolean>,
    @ListLoading private val listLoadingNotifier: LoadingNotifier
) : BaseMviPresenter<IssueListView, IssueListViewState>() {
    /**
     * Wraps reduceState in the two-argument form scan expects, with the previous state first and
     * the new partial second.
     */
    private val stateReducer = BiFunction<IssueListViewState, IssueListPartialState, IssueListViewState> { state, partial ->
        reduceState(state, partial)
    }

    override fun bindIntents() {
        val defaultState = IssueListViewState()
        // getActions must run first because it builds every stream and starts the side-effect
        // subscriptions; both consumers below read its single shared result.
        val actions = getActions()
        subscribeActions(actions)
        // scan starts from the empty default state, so render and the existence consumer see an
        // empty list before any load; replay(1) lets both subscribers reuse one reduction instead of
        // running the reducer twice, and hands the view the state the first subscriber already got.
        val states = actions
                .scan(defaultState, stateReducer)
                .distinctUntilChanged()
                .replay(1).refCount()
                .also { observable -> bind(observable.subscribe { state -> issueExistenceConsumer.accept(state.issues.isNotEmpty()) }) }
        subscribeViewState(states, IssueListView::render)
    }

    /**
     * Each partial replaces only its own fields of the old state. Issues, IssueChosen,
     * IssueExecuting and any unlisted partial clear scrollToIssueId, so a scroll target set by
     * ScrollToIssue lasts only until one of those arrives. Equipments, PreoTaskExecuting,
     * IssueDeleted, status changes and returns keep the scroll target. IssueExecuting also selects
     * the executing issue.
     */
    private fun reduceState(oldState: IssueListViewState, partial: IssueListPartialState) = when (partial) {
        is IssueListPartialState.Issues -> oldState.copy(issues = partial.issues, scrollToIssueId = "")
        is IssueListPartialState.IssueChosen -> oldState.copy(selectedIssue = partial.issue.uuid, scrollToIssueId = "")
        is IssueListPartialState.Equipments -> oldState.copy(equipments = partial.equipments)
        is IssueListPartialState.IssueExecuting -> oldState.copy(issueInExecutionId = partial.issueId, selectedIssue = partial.issueId, scrollToIssueId = "")
        is IssueListPartialState.ScrollToIssue -> oldState.copy(scrollToIssueId = partial.issueId)
        is IssueListPartialState.PreoTaskExecuting -> oldState.copy(preoTaskExecuting = partial.value)
        is IssueListPartialState.IssueDeleted -> oldState.copy(issues = oldState.issues.map { if (it.uuid == partial.id) it.copy(deletedOnCurrentPreo = true) else it })
        is IssueListPartialState.PreoTaskStatusChanged -> {
            // A completed PREO task drops the issues deleted during it; the selection survives only if its issue is still listed
            val newIssues = if (partial.status == PreoTaskStatus.COMPLETED) oldState.issues.filterNot { it.deletedOnCurrentPreo } else oldState.issues
            // Example: issues A (deleted on this PREO) and B, with A selected, and status
            // COMPLETED give issues [B] and an empty selection. Any other status keeps both issues
            // and keeps A selected.
            oldState.copy(
                selectedIssue = if (newIssues.any { it.uuid == oldState.selectedIssue }) oldState.selectedIssue else "",
                issues = newIssues,
                preoTaskStatus = partial.status
            )
        }
        is IssueListPartialState.IssueReturned -> oldState.copy(
            issues = oldState.issues.map { if (it.uuid == partial.id) it.copy(deletedOnCurrentPreo = false) else it }
        )
        else -> oldState.copy(scrollToIssueId = "")
    }

    /**
     * Handles side effects only, beside the reducer. Loading sends its flag paired with the List
     * fragment type to the loading notifier, and Error shows a message; other partials are ignored
     * here. Error still reaches reduceState, where it only clears the scroll target.
     */
    private fun subscribeActions(actions: Observable<IssueListPartialState>) {
        actions.subscribe { partial ->
            when (partial) {
                is IssueListPartialState.Loading -> listLoadingNotifier.pushAction(partial.loading to IssueFragmentType.List)
                is IssueListPartialState.Error -> handleError(partial.error)
            }
        }.also { bind(it) }
    }

    private fun getActions(): Observable<IssueListPartialState> {
        val scrollAction = scrollToEvent.scroll.map { IssueListPartialState.ScrollToIssue(it) }
        // Subscribed only for its side effects and tied to the presenter's lifetime; its emissions
        // never enter the state.
        bind(interactor.checkIssueExecuting().subscribeBy())
        // Equal consecutive filter values are dropped so they do not restart the issue query.
        // share lets loadIssues and reloadIssues reuse one subscription to the intent.
        val issuesFilter = intent(IssueListView::filterChanged).distinctUntilChanged().share()
        val issuesPREOFilter = intent(IssueListView::filterPREOChanged).distinctUntilChanged().share()
        // Deselects the current issue when it was deleted during the PREO task
        val preoTaskStatusChanges = preoTaskStatus.toObservable()
            .switchMapWithLastState { preoTaskStatus ->
                issues
                    .filter { it.deletedOnCurrentPreo }
                    .map { it.uuid }
                    .also { if (it.contains(selectedIssue)) issueActions.chosen(Issue.notSelected()) }
                // One PreoTaskStatusChanged partial is emitted per status value, whatever the
                // deselection check found.
                Observable.just(IssueListPartialState.PreoTaskStatusChanged(preoTaskStatus))
            }

        val equipment = intent(IssueListView::equipmentChosen).distinctUntilChanged().share()
        val checkIsPreoTaskAction = interactor.checkPREOTaskContext()
        // The query runs only after equipment and both filters have each emitted once. After that,
        // any change rebuilds the condition, and switchMap abandons the previous getIssues call so
        // an older result cannot overwrite a newer one.
        val loadIssues = Observable.combineLatest(equipment, issuesFilter, issuesPREOFilter, Function3<EquipmentType, IssueFilter.FilterType, IssueFilter.FilterType, SearchCondition> { eq, lastFilter, preoFilter -> SearchCondition(lastFilter, preoFilter, eq) })
            .switchMap { interactor.getIssues(it.equipments, it.filter, it.preoFilter) }

        // With switchMap, a new delete request drops the result of one still pending.
        val issueDeletedAction = intent(IssueListView::deleteIssueIntent).switchMap { interactor.deleteIssue(it) }
        // flatMap runs one load for every initialLoad emission; with the view's default intent
        // that is exactly one load.
        val loadEquipments = intent(IssueListView::initialLoad).flatMap { interactor.loadEquipments() }.share()

        val issueReturnAction = intent(IssueListView::issueReturnIntent).switchMap { interactor.returnIsssue(it) }
        // Refresh events reuse the latest equipment and filters. withLatestFrom drops any refresh
        // that arrives before all three have emitted.
        val reloadIssues = issueActions.refresh
            .withLatestFrom(equipment, issuesFilter, issuesPREOFilter, Function4<Unit, EquipmentType, IssueFilter.FilterType, IssueFilter.FilterType, SearchCondition> { _, eq, lastFilter, preoFilter -> SearchCondition(lastFilter, preoFilter, eq) })
            .switchMap { interactor.getIssues(it.equipments, it.filter, it.preoFilter) }
        val taskExecution = interactor.issueExecutionChanges()
        // Choosing an issue equal to the current one does nothing. Otherwise the choice is first
        // published to the shared IssueAction and then reduced.
        val issueChosen = intent(IssueListView::issueChosen)
            .distinctUntilChanged()
            .doOnNext { issueActions.chosen(it) }
            .map { IssueListPartialState.IssueChosen(it) }
            .share()
        // Shared so the side-effect subscriber and the scan in bindIntents use one subscription to
        // every source instead of repeating interactor calls.
        return Observable.merge(listOf(
            loadEquipments,
            loadIssues,
            reloadIssues,
            taskExecution,
            issueChosen,
            scrollAction,
            checkIsPreoTaskAction,
            issueDeletedAction,
            preoTaskStatusChanges,
            issueReturnAction
        )).share()
    }

    /**
     * Turns off any progress indicator, shows the generic list-loading error and logs the cause.
     */
    private fun handleError(error: Throwable) {
        systemMessage.showProgress(false)
        systemMessage.send(resourceManager.getString(R.string.couldNotGetIssuesList))
        Timber.e(error)
    }

    /**
     * Bundles the three search inputs so combineLatest and withLatestFrom can hand them to
     * getIssues together.
     */
    data class SearchCondition(val filter: IssueFilter.FilterType, val preoFilter: IssueFilter.FilterType, val equipments: EquipmentType)
}
