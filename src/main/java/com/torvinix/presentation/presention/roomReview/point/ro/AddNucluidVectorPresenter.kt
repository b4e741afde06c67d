/*
 * An MVI presenter for a nucluid vector that turns each view intent into AddNucluidPartialState
 * values, merges them into one shared stream and folds that stream with scan into an
 * AddNucluidViewState that the view renders. Plain intents such as select or cancel map straight
 * to partial states. Intents that need current data use the last state and delegate to
 * AddNucluidInteractor. A second subscription on the same shared stream shows a toast when a
 * contribution change reports an exceeded total.
 */
package com.torvinix.presentation.presention.roomReview.point.ro

import com.torvinix.data.system.ResourceManager
import com.torvinix.domain.entity.rooms.detail.room3d.points.VectorNucluidItem
import com.torvinix.domain.entity.rooms.detail.room3d.points.nucluid.AddNucluidPartialState
import com.torvinix.domain.entity.rooms.detail.room3d.points.nucluid.AddNucluidViewState
import com.torvinix.domain.interactor.point.ro.AddNucluidInteractor
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.roundToTwoDigitsAfterDot
import com.torvinix.presentation.presention.base.BaseMviPresenter
import com.torvinix.presentation.system.message.SystemMessage
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import javax.inject.Inject

class AddNucluidVectorPresenter @Inject constructor(
    private val interactor: AddNucluidInteractor,
    private val resourceManager: ResourceManager,
    private val systemMessage: SystemMessage,
) : BaseMviPresenter<AddNucluidVectorView, AddNucluidViewState>() {

    /**
     * Wraps reduce as an RxJava BiFunction so it can be passed to scan.
     */
    private val stateReducer = BiFunction<AddNucluidViewState, AddNucluidPartialState, AddNucluidViewState>(this::reduce)

    override fun bindIntents() {
        // share makes subscribeActions and the scan use one upstream subscription; without it each
        // would subscribe separately, so interactor calls could run twice per intent.
        val actions = getActions().share()
        subscribeActions(actions)
        // scan emits the default AddNucluidViewState first, then one new state per partial state.
        subscribeViewState(
            actions.scan(AddNucluidViewState(), stateReducer),
            AddNucluidVectorView::render,
        )
    }

    private fun getActions(): Observable<AddNucluidPartialState> {
        // switchMap drops a still-running init stream if initIntent fires again.
        val initActions =
            intent(AddNucluidVectorView::initIntent)
                .switchMap { interactor.init() }

        val selectNucluidActions =
            intent(AddNucluidVectorView::selectNucluidIntent)
                .map { AddNucluidPartialState.NucluidSelected(it).partial() }

        // Inside switchMapWithLastState, names such as addedNucluid, sumOfContribution, query and
        // selectedNucluid are read from the last view state, not from this class.
        val nucluidContributionPercentChangeAction =
            intent(AddNucluidVectorView::nucluidContributionPercentChangeIntent)
                .switchMapWithLastState { nucluid ->
                    val totalPercent = calculateTotalPercent(addedNucluid, nucluid)
                    interactor.editNucluidAction(nucluid, totalPercent)
                }

        val searchActions =
            intent(AddNucluidVectorView::searchIntent)
                .withLatestFrom(getViewStateObservable()) { searchQuery, state ->
                    val filteredNucluids =
                        state.notAddedNucluids.filter { it.name.contains(searchQuery, true) }
                    AddNucluidPartialState.NucluidsFiltered(searchQuery, filteredNucluids)
                }

        val deleteNucluidActions =
            intent(AddNucluidVectorView::deleteNucluidIntent)
                .switchMapWithLastState { vectorNucluid ->
                    interactor.deleteNucluidAction(
                        vectorNucluid,
                        sumOfContribution,
                        query
                    )
                }

        val addNucluidActions =
            intent(AddNucluidVectorView::addNucluidIntent)
                .switchMapWithLastState {
                    interactor.addNucluidAction(selectedNucluid)
                }

        val cancelAction =
            intent(AddNucluidVectorView::cancelIntent)
                .map { AddNucluidPartialState.CancelAction }

        val saveAction =
            intent(AddNucluidVectorView::saveIntent)
                .switchMapWithLastState {
                    interactor.saveNucluidVector(addedNucluid)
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
        // merge emits partial states in the order their sources produce them, so the reducer sees
        // them interleaved.
        return Observable.merge(actionList)
    }

    /**
     * Sums nucluidPercentage over the list, then subtracts the given item's value; for percentages
     * 30, 50 and 20 and an item at 50, the result is 100 − 50 = 50.
     */
    private fun calculateTotalPercent(nucluids: List<VectorNucluidItem>, nucluid: VectorNucluidItem): Double {
        return nucluids.map { it.nucluidPercentage }.sum() - nucluid.nucluidPercentage
    }

    /**
     * Cancel and Save share one branch that only sets completed; every other case delegates or
     * copies fields.
     */
    private fun reduce(oldState: AddNucluidViewState, partial: AddNucluidPartialState) = when(partial) {
        is AddNucluidPartialState.AddedNucluidsLoaded -> addedNucluidsLoaded(oldState, partial)
        is AddNucluidPartialState.NucluidAdded -> nucluidAdded(oldState, partial)
        is AddNucluidPartialState.NucluidDeleted -> nucluidDeleted(oldState, partial)
        is AddNucluidPartialState.NucluidListLoaded -> nucluidListLoaded(oldState, partial)
        is AddNucluidPartialState.NucluidSelected -> oldState.copy(
            selectedNucluid = partial.nucluid,
        )
        is AddNucluidPartialState.NucluidsFiltered -> oldState.copy(
            filteredNotAddedNucluids = partial.filteredNucluids,
            query = partial.query,
        )
        is AddNucluidPartialState.NucluidContributionChanged -> nucluidEdited(oldState, partial)
        is AddNucluidPartialState.CancelAction,
        is AddNucluidPartialState.SaveAction -> oldState.copy(
            completed = true,
        )
    }

    /**
     * Subtracts the loaded vector's nucluids from the current not-added list, while
     * nucluidListLoaded subtracts the added list from all nucluids; either arrival order therefore
     * ends with all minus added. Kotlin's minus with a collection removes every equal element, and
     * it relies on equals.
     */
    private fun addedNucluidsLoaded(oldState: AddNucluidViewState, partial: AddNucluidPartialState.AddedNucluidsLoaded): AddNucluidViewState {
        val addedNucluids = oldState.notAddedNucluids
        val existingNucluids = partial.vector.map { it.nucluid }
        val filteredNucluids = addedNucluids.minus(existingNucluids)
            .sortedBy { it.name }
        return oldState.copy(
            addedNucluid = partial.vector.sortedBy { it.nucluid.name },
            notAddedNucluids = filteredNucluids,
            filteredNotAddedNucluids = filteredNucluids,
            sumOfContribution = partial.sumOfContribution.roundToTwoDigitsAfterDot(),
            sumOfContributionExceeds = false,
        )
    }

    /**
     * Adds the item's percentage to the running sum, for example 40.5 + 12.25 = 52.75. It then
     * clears the query, resets the filtered list to the full not-added list and selects its first
     * entry, or null when none are left.
     */
    private fun nucluidAdded(oldState: AddNucluidViewState, partial: AddNucluidPartialState.NucluidAdded): AddNucluidViewState {
        val sumOfContribution = (oldState.sumOfContribution + partial.vectorNucluid.nucluidPercentage)
            .roundToTwoDigitsAfterDot()
        val listOfAddedNucluid = (oldState.addedNucluid + partial.vectorNucluid)
            .sortedBy { item -> item.nucluid.name }
        val listOfNotAddedNucluid = oldState.notAddedNucluids.minus(partial.vectorNucluid.nucluid)
        return oldState.copy(
            addedNucluid = listOfAddedNucluid,
            notAddedNucluids = listOfNotAddedNucluid,
            filteredNotAddedNucluids = listOfNotAddedNucluid,
            sumOfContribution = sumOfContribution,
            changed = true,
            query = "",
            selectedNucluid = listOfNotAddedNucluid.firstOrNull(),
        )
    }

    /**
     * Only isExceeds comes from the partial. The sum is recomputed from oldState.addedNucluid and
     * the list is re-sorted, so whatever that list already holds decides the new total. Selection
     * is cleared.
     */
    private fun nucluidEdited(oldState: AddNucluidViewState, partial: AddNucluidPartialState.NucluidContributionChanged): AddNucluidViewState {
        val sumOfContribution = oldState.addedNucluid.sumOf { it.nucluidPercentage }.roundToTwoDigitsAfterDot()
        val listOfAddedNucluid = oldState.addedNucluid.sortedBy { item -> item.nucluid.name }
        val listOfNotAddedNucluid = oldState.notAddedNucluids
        return oldState.copy(
            addedNucluid = listOfAddedNucluid,
            notAddedNucluids = listOfNotAddedNucluid,
            filteredNotAddedNucluids = listOfNotAddedNucluid,
            sumOfContribution = sumOfContribution,
            changed = true,
            sumOfContributionExceeds = partial.isExceeds,
            query = oldState.query,
            selectedNucluid = null,
        )
    }

    /**
     * minus with a single element removes only its first equal occurrence from the added list. The
     * freed nucluid goes back into the sorted not-added list, and it is appended unsorted to the
     * end of the filtered list only when addToFiltered is set.
     */
    private fun nucluidDeleted(oldState: AddNucluidViewState, partial: AddNucluidPartialState.NucluidDeleted): AddNucluidViewState {
        val sumOfContribution = (oldState.sumOfContribution - partial.vectorNucluid.nucluidPercentage)
            .roundToTwoDigitsAfterDot()
        val listOfAddedNucluid = oldState.addedNucluid.minus(partial.vectorNucluid)
        val listOfNotAddedNucluid = oldState.notAddedNucluids
            .plus(partial.vectorNucluid.nucluid)
            .sortedBy { it.name }
        val filteredNotAddedNucluids =
            if (partial.addToFiltered) oldState.filteredNotAddedNucluids + partial.vectorNucluid.nucluid
            else oldState.filteredNotAddedNucluids
        return oldState.copy(
            addedNucluid = listOfAddedNucluid,
            notAddedNucluids = listOfNotAddedNucluid,
            filteredNotAddedNucluids = filteredNotAddedNucluids,
            sumOfContribution = sumOfContribution,
            changed = true,
            sumOfContributionExceeds = partial.isExceeds,
        )
    }

    /**
     * Builds the not-added list from the full catalogue minus the nucluids already added, sorted
     * by name, and resets the filtered list to match, discarding any search filter.
     */
    private fun nucluidListLoaded(oldState: AddNucluidViewState, partial: AddNucluidPartialState.NucluidListLoaded): AddNucluidViewState {
        val allNucluids = partial.allNucluids
        val addedNucluids = oldState.addedNucluid.map { it.nucluid }
        val notAddedNucluids = allNucluids
            .minus(addedNucluids)
            .sortedBy { it.name }
        return oldState.copy(
            notAddedNucluids = notAddedNucluids,
            filteredNotAddedNucluids = notAddedNucluids,
        )
    }

    /**
     * Runs as a separate subscription on the shared actions, so the toast is a side effect outside
     * the reducer. It fires once for every NucluidContributionChanged with isExceeds set,
     * including repeated ones.
     */
    private fun subscribeActions(actions: Observable<AddNucluidPartialState>) {
        val warningToast = actions
            .ofType(AddNucluidPartialState.NucluidContributionChanged::class.java)
            .subscribe {
                if (it.isExceeds)
                    systemMessage.sendToast(resourceManager.getString(R.string.nucluid_contribution_exceeds_string))
            }
        bind(warningToast)
    }
}
