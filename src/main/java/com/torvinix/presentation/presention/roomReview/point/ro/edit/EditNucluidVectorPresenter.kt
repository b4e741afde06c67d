/*
 * Edits a vector of nucluid items with their contribution percentages, using the MVI pattern. Each
 * view intent is mapped to a partial state, either locally or through the interactor, and all of
 * them are merged into one shared stream. A reducer folds that stream into a view state that holds
 * the added items, the not-added items and their filtered view, the search query, the selection
 * and the rounded contribution sum. The view renders each new state. Side effects such as toasts
 * and hiding progress are subscribed separately on the same shared stream.
 */
package com.torvinix.presentation.presention.roomReview.point.ro.edit

import com.torvinix.data.system.ResourceManager
import com.torvinix.domain.entity.rooms.detail.room3d.points.VectorNucluidItem
import com.torvinix.domain.entity.rooms.detail.room3d.points.nucluid.EditNucluidPartialState
import com.torvinix.domain.entity.rooms.detail.room3d.points.nucluid.EditNucluidViewState
import com.torvinix.domain.interactor.point.ro.EditNucluidInteractor
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.roundToTwoDigitsAfterDot
import com.torvinix.presentation.presention.base.BaseMviPresenter
import com.torvinix.presentation.system.message.SystemMessage
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import javax.inject.Inject

class EditNucluidVectorPresenter @Inject constructor(
    private val interactor: EditNucluidInteractor,
    private val resourceManager: ResourceManager,
    private val systemMessage: SystemMessage
) : BaseMviPresenter<EditNucluidVectorView, EditNucluidViewState>() {

    override fun bindIntents() {
        // share() gives the reducer and the side-effect subscriber one upstream subscription.
        // Without it, each subscriber would build its own chain, so interactor calls such as save
        // or delete would run once per subscriber.
        val actions = getActions()
            .share()

        subscribeActions(actions)
        // scan emits its seed first, so the view renders a default state before any intent
        // arrives.
        subscribeViewState(
            actions.scan(EditNucluidViewState(), stateReducer),
            EditNucluidVectorView::render
        )
    }

    /**
     * Each branch returns a copy of the old state and never mutates it. CancelAction and
     * SaveAction both only set completed, so the view cannot tell them apart from the state alone.
     */
    private val stateReducer: BiFunction<EditNucluidViewState, EditNucluidPartialState, EditNucluidViewState> =
        BiFunction { oldState, it ->
            when (it) {
                is EditNucluidPartialState.AddedNucluidsLoaded -> addedNucluidsLoaded(oldState, it)
                is EditNucluidPartialState.NucluidAdded -> nucluidAdded(oldState, it)
                is EditNucluidPartialState.NucluidDeleted -> nucluidDeleted(oldState, it)
                is EditNucluidPartialState.NucluidListLoaded -> nucluidListLoaded(oldState, it)
                is EditNucluidPartialState.NucluidSelected -> {
                    oldState.copy(
                        selectedNucluid = it.nucluid
                    )
                }
                is EditNucluidPartialState.NucluidsFiltered -> {
                    oldState.copy(
                        filteredNotAddedNucluids = it.filteredNucluids,
                        query = it.query
                    )
                }
                is EditNucluidPartialState.NucluidContributionChanged -> nucluidEdited(oldState, it)
                is EditNucluidPartialState.CancelAction -> {
                    oldState.copy(
                        completed = true
                    )
                }
                is EditNucluidPartialState.SaveAction -> {
                    oldState.copy(
                        completed = true
                    )
                }
                is EditNucluidPartialState.Executor -> {
                    oldState.copy(
                        executor = it.executor
                    )
                }
            }
        }

    private fun getActions(): Observable<EditNucluidPartialState> {

        // switchMap drops a still-running init stream when a new init intent arrives.
        val initActions = intent(EditNucluidVectorView::initIntent)
            .switchMap {
                interactor.init()
            }

        val selectNucluidActions = intent(EditNucluidVectorView::selectNucluidIntent)
            .map { EditNucluidPartialState.NucluidSelected(it).partial() }

        // The interactor receives the total of every other added item, not the full sum. For
        // example, with added items at 30, 50 and 20, editing an item that arrives with 50 gives
        // 100 - 50 = 50.
        val nucluidContributionPercentChangeAction =
            intent(EditNucluidVectorView::nucluidContributionPercentChangeIntent)
                .switchMapWithLastState { state, nucluid ->
                    interactor.editNucluidAction(
                        nucluid = nucluid,
                        totalContribution = calculateTotalPercent(state.addedNucluid, nucluid),
                    )
                }

        // The search filters the full not-added list rather than the already-filtered one,
        // ignoring case. An empty query matches every name. withLatestFrom drops search intents
        // that arrive before the view state has emitted once.
        val searchActions = intent(EditNucluidVectorView::searchIntent)
            .withLatestFrom(getViewStateObservable()) { searchQuery, state ->
                val filteredNucluids = state.notAddedNucluids.filter {
                    it.name.contains(searchQuery, true)
                }

                EditNucluidPartialState.NucluidsFiltered(
                    query = searchQuery,
                    filteredNucluids = filteredNucluids
                )
            }

        // The current sum and query are passed along so the interactor can report isExceeds and
        // addToFiltered on the resulting NucluidDeleted.
        val deleteNucluidActions = intent(EditNucluidVectorView::deleteNucluidIntent)
            .switchMapWithLastState { state, vectorNucluid ->
                interactor.deleteNucluidAction(
                    vectorNucluid = vectorNucluid,
                    totalContribution = state.sumOfContribution,
                    query = state.query
                )
            }

        // The intent value is ignored. What gets added is the selection held in state, which
        // nucluidAdded sets to the first remaining not-added item.
        val addNucluidActions = intent(EditNucluidVectorView::addNucluidIntent)
            .switchMapWithLastState { state, _ ->
                interactor.addNucluidAction(state.selectedNucluid)
            }

        val cancelAction = intent(EditNucluidVectorView::cancelIntent)
            .map { EditNucluidPartialState.CancelAction }

        // Progress is shown before the interactor call. It is hidden in subscribeActions only when
        // a SaveAction partial state passes through the stream.
        val saveAction = intent(EditNucluidVectorView::saveIntent)
            .doOnNext { systemMessage.showProgress(true) }
            .switchMapWithLastState { state, _ ->
                interactor.saveNucluidVector(state.addedNucluid)
            }

        val actionList = listOf(
            initActions,
            selectNucluidActions,
            nucluidContributionPercentChangeAction,
            addNucluidActions,
            deleteNucluidActions,
            searchActions,
            cancelAction,
            saveAction
        )

        return Observable.merge(actionList)
    }

    /**
     * This is the sum of all added percentages minus the given item's own value. For example, for
     * list [10, 25, 15] and item 25, the result is 50 - 25 = 25.
     */
    private fun calculateTotalPercent(
        nucluids: List<VectorNucluidItem>,
        nucluid: VectorNucluidItem
    ) = nucluids.map { it.nucluidPercentage }.sum() - nucluid.nucluidPercentage

    private fun addedNucluidsLoaded(
        oldState: EditNucluidViewState,
        it: EditNucluidPartialState.AddedNucluidsLoaded
    ): EditNucluidViewState {
        // This subtracts the loaded items from whatever not-added list is in state.
        // nucluidListLoaded subtracts the added list the other way, so the split holds whichever
        // of the two loads arrives last. The filter is reset to the full list, but the stored
        // query is kept.
        val notAddedNucluids = (oldState.notAddedNucluids - it.vector.map { it.nucluid })
            .sortedBy { it.name }

        val sortedVector = it.vector.sortedBy { it.nucluid.name }

        return oldState.copy(
            addedNucluid = sortedVector,
            notAddedNucluids = notAddedNucluids,
            filteredNotAddedNucluids = notAddedNucluids,
            sumOfContribution = it.sumOfContribution.roundToTwoDigitsAfterDot(),
            sumOfContributionExceeds = false
        )
    }

    private fun nucluidAdded(
        oldState: EditNucluidViewState,
        it: EditNucluidPartialState.NucluidAdded
    ): EditNucluidViewState {
        // The sum is updated by the added item alone and then rounded. For example, 40.5 + 12.25
        // gives 52.75.
        val newSumOfContribution = (
            oldState.sumOfContribution + it.vectorNucluid.nucluidPercentage
        ).roundToTwoDigitsAfterDot()
        val newListOfAddedNucluid =
            (oldState.addedNucluid + it.vectorNucluid).sortedBy { it.nucluid.name }
        // List minus removes the first equal element, so the list stays in name order. Clearing
        // the query and resetting the filter keeps the shown list consistent, and the next
        // selection becomes the first remaining name.
        val newListOfNotAddedNucluid =
            oldState.notAddedNucluids - it.vectorNucluid.nucluid

        return oldState.copy(
            addedNucluid = newListOfAddedNucluid,
            notAddedNucluids = newListOfNotAddedNucluid,
            filteredNotAddedNucluids = newListOfNotAddedNucluid,
            query = "",
            sumOfContribution = newSumOfContribution,
            sumOfContributionExceeds = oldState.sumOfContributionExceeds,
            selectedNucluid = newListOfNotAddedNucluid.firstOrNull(),
            changed = true
        )
    }

    private fun nucluidEdited(
        oldState: EditNucluidViewState,
        it: EditNucluidPartialState.NucluidContributionChanged
    ): EditNucluidViewState {
        // The sum is recomputed from the list already in state, not from the edited item. The
        // partial state contributes only isExceeds.
        val newSumOfContribution = oldState.addedNucluid.sumOf {
            it.nucluidPercentage
        }.roundToTwoDigitsAfterDot()
        val newListOfAddedNucluid = oldState.addedNucluid.sortedBy { it.nucluid.name }
        val newListOfNotAddedNucluid = oldState.notAddedNucluids

        return oldState.copy(
            addedNucluid = newListOfAddedNucluid,
            notAddedNucluids = newListOfNotAddedNucluid,
            filteredNotAddedNucluids = newListOfNotAddedNucluid,
            query = oldState.query,
            sumOfContribution = newSumOfContribution,
            sumOfContributionExceeds = it.isExceeds,
            selectedNucluid = null,
            changed = true
        )
    }

    private fun nucluidDeleted(
        oldState: EditNucluidViewState,
        it: EditNucluidPartialState.NucluidDeleted
    ): EditNucluidViewState {
        // The deleted item's percentage is subtracted and the result rounded. For example, 52.75 -
        // 12.25 gives 40.5.
        val newSumOfContribution = (
            oldState.sumOfContribution - it.vectorNucluid.nucluidPercentage
        ).roundToTwoDigitsAfterDot()
        val newListOfAddedNucluid =
            oldState.addedNucluid - it.vectorNucluid
        val newListOfNotAddedNucluid =
            (oldState.notAddedNucluids + it.vectorNucluid.nucluid).sortedBy { it.name }
        // The item is appended unsorted to the filtered list only when addToFiltered is true. The
        // full not-added list, by contrast, is re-sorted by name.
        val newFilteredNucluids =
            if (it.addToFiltered) oldState.filteredNotAddedNucluids + it.vectorNucluid.nucluid
            else oldState.filteredNotAddedNucluids

        return oldState.copy(
            addedNucluid = newListOfAddedNucluid,
            notAddedNucluids = newListOfNotAddedNucluid,
            filteredNotAddedNucluids = newFilteredNucluids,
            sumOfContribution = newSumOfContribution,
            sumOfContributionExceeds = it.isExceeds,
            changed = true
        )
    }

    private fun nucluidListLoaded(
        oldState: EditNucluidViewState,
        it: EditNucluidPartialState.NucluidListLoaded
    ): EditNucluidViewState {
        // Iterable minus removes every occurrence of each already-added item from the full
        // catalogue, and the rest is sorted by name.
        val notAddedNucluids = (it.allNucluids - oldState.addedNucluid.map { it.nucluid })
            .sortedBy { it.name }

        return oldState.copy(
            notAddedNucluids = notAddedNucluids,
            filteredNotAddedNucluids = notAddedNucluids
        )
    }

    private fun subscribeActions(actions: Observable<EditNucluidPartialState>) {
        // Only contribution changes flagged isExceeds produce the toast. Other changes pass
        // silently.
        bind(actions.ofType(EditNucluidPartialState.NucluidContributionChanged::class.java)
            .subscribe {
                if (it.isExceeds) {
                    systemMessage.sendToast(
                        resourceManager.getString(
                            R.string.nucluid_contribution_exceeds_string
                        )
                    )
                }
            })
        // This subscriber sees every partial state but acts only on SaveAction, hiding the
        // progress shown when the save intent was emitted.
        bind(
            actions.subscribe {
                if (it is EditNucluidPartialState.SaveAction) {
                    systemMessage.showProgress(false)
                }
            }
        )
    }
}
