/*
 * Turns user intents from a RemarkView, plus the task status, into RemarkPartialState events,
 * folds them into a RemarkViewState and renders each distinct result. getActions merges the intent
 * streams, some of which call RemarkInteractor. bindIntents shares that merged stream between
 * error reporting and the reducer. Each reduced state's remark list is also written to
 * NotSavedChangesHolder. The state keeps two copies of the selected remark: oldRemarkState is the
 * version from the last select or save, and currentRemarkState is the edited one.
 */
package com.torvinix.presentation.presention.rooms.description.issue.remark

import com.torvinix.data.service.room.NotSavedChangesHolder
import com.torvinix.data.system.ResourceManager
import com.torvinix.data.toothpick.qualifier.PreoTaskStatusQualifier
import com.torvinix.domain.entity.rooms.detail.drawing.ObservableWrapper
import com.torvinix.domain.entity.rooms.detail.issue.remark.Remark
import com.torvinix.domain.entity.rooms.detail.issue.remark.RemarkPartialState
import com.torvinix.domain.entity.rooms.detail.issue.remark.RemarkViewState
import com.torvinix.domain.interactor.rooms.issues.RemarkInteractor
import com.torvinix.domain.repository.issues.PreoTaskStatus
import com.torvinix.domain.system.SchedulersProvider
import com.torvinix.presentation.presention.base.BaseMviPresenter
import com.torvinix.presentation.system.message.SystemMessage
import com.torvinix.presentation.R

import io.reactivex.Observable
import io.reactivex.functions.BiFunction

import timber.log.Timber

import javax.inject.Inject

class RemarkPresenter @Inject constructor(private val systemMessage: SystemMessage,
                                          private val resourceManager: ResourceManager,
                                          private val interactor: RemarkInteractor,
                                          private val schedulers: SchedulersProvider,
                                          @PreoTaskStatusQualifier private val preoTaskStatus: ObservableWrapper<PreoTaskStatus>,
                                          private val changesHolder: NotSavedChangesHolder,
) : BaseMviPresenter<RemarkView, RemarkViewState>() {

    /**
     * Pure fold step: each partial state updates only its own fields of the previous state.
     */
    private val stateReducer: BiFunction<RemarkViewState, RemarkPartialState, RemarkViewState> =
        BiFunction { oldState, partialState ->
            val newState = when (partialState) {
                is RemarkPartialState.EditMode -> oldState.copy(editMode = partialState.editMode)
                is RemarkPartialState.Error -> oldState
                is RemarkPartialState.Loading -> oldState.copy(loading = partialState.loading)
                is RemarkPartialState.RemarksList -> oldState.copy(remarks = partialState.list,
                        oldRemarkState = null, currentRemarkState = null)
                is RemarkPartialState.NewRemark -> {
                    // A new remark has no snapshot, so closing it without saving only clears the
                    // current remark.
                    oldState.copy(oldRemarkState = null,
                            currentRemarkState = partialState.remark)
                }
                is RemarkPartialState.UpdateRemark -> updateRemark(partialState.remark, oldState)
                is RemarkPartialState.UndoRemarkChanges -> {
                    // If a snapshot exists, the edited copy in the list and the current remark are
                    // both reset to it. Otherwise, as with an unsaved new remark, only the current
                    // remark is cleared.
                    oldState.oldRemarkState?.let { updateRemark(it, oldState) }
                            ?: oldState.copy(currentRemarkState = null)
                }
                is RemarkPartialState.SelectRemark -> selectRemark(partialState.remark, oldState)
                is RemarkPartialState.RemarkSaved -> remarkSaved(partialState.remark, oldState)
                is RemarkPartialState.DeleteRemark -> {
                    // Matches by id, so a deleted remark's edited copy is removed too.
                    val remarks = oldState.remarks.filter { it.id != partialState.remark.id }
                    oldState.copy(remarks = remarks, oldRemarkState = null, currentRemarkState = null)
                }
            }
            return@BiFunction newState
        }

    override fun bindIntents() {

        // share() makes error reporting and the reducer use one upstream subscription. Without it,
        // each subscriber would subscribe to the intents and interactor calls again.
        val sharedActionSource = getActions()
                .observeOn(schedulers.ui())
                .share()

        subscribeActions(sharedActionSource)

        // scan first emits a default RemarkViewState. distinctUntilChanged drops states equal to
        // the one before.
        val states = sharedActionSource.scan(RemarkViewState(), stateReducer)
                .distinctUntilChanged()
                .share()

        // Pushes every distinct list to the holder, so it can be compared with the baseline stored
        // in getActions.
        bind(states.subscribe { changesHolder.putRemarksList(it.remarks) })

        subscribeViewState(states, RemarkView::render)
    }

    private fun selectRemark(
            remark: Remark,
            oldState: RemarkViewState,
    ): RemarkViewState {

        val updatedList = oldState.remarks.toMutableList()
        // Put the unedited version of the previously selected remark back into the list
        oldState.oldRemarkState?.let {
            // Looks up the edited remark by the current id and puts the snapshot back in its
            // place. For example, select A, edit it to A', then select B: the list holds A again,
            // and both copies become B. Unsaved edits are lost.
            val indexOfOld = oldState.remarks.indexOfFirst { it.id == oldState.currentRemarkState?.id }
            if (indexOfOld >= 0) {
                updatedList.removeAt(indexOfOld)
                updatedList.add(indexOfOld, it)
            }
        }
        val newState = oldState.copy(remarks = updatedList,
                oldRemarkState = remark, currentRemarkState = remark)
        return newState
    }

    private fun updateRemark(
            remark: Remark,
            oldState: RemarkViewState,
    ): RemarkViewState {

        val updatedList = oldState.remarks.toMutableList()
        // The snapshot is kept here, so undo can still go back to it. If the id is not in the
        // list, as for a new remark, only the current remark changes.
        val index = oldState.remarks.indexOfFirst { it.id == remark.id }
        if (index >= 0) {
            updatedList.removeAt(index)
            updatedList.add(index, remark)
        }
        val newState = oldState.copy(remarks = updatedList, currentRemarkState = remark)
        return newState
    }

    private fun remarkSaved(
            remark: Remark,
            oldState: RemarkViewState,
    ): RemarkViewState {

        val updatedList = oldState.remarks.toMutableList()
        val index = oldState.remarks.indexOfFirst { it.id == remark.id }
        if (index >= 0) {
            updatedList.removeAt(index)
            updatedList.add(index, remark)
        } else {
            // A saved remark that is not yet listed, such as a new one, is added at the top.
            updatedList.add(0, remark)
        }

        // The saved version becomes the new snapshot, so a later undo returns to it and not to the
        // text from before the save.
        val newState = oldState.copy(remarks = updatedList,
                oldRemarkState = remark, currentRemarkState = remark)
        return newState
    }

    private fun getActions(): Observable<RemarkPartialState> {

        // The loaded list is also stored as the holder's baseline for unsaved-change checks.
        val initialRemarksAction = intent(RemarkView::initialIntent)
                .switchMap { interactor.getRemarksList() }
                .doOnNext {
                    if (it is RemarkPartialState.RemarksList)
                        changesHolder.putRemarksListInitial(it.list)
                }

        val createNewRemarkAction = intent(RemarkView::createNewIntent)
                .map { interactor.newRemark() }

        val updateRemarkAction = intent(RemarkView::remarkTextChangesIntent)
                .withLatestFrom(viewStateObservable) { text, state -> requireNotNull(state.currentRemarkState).copy(text = text) }
                .map { RemarkPartialState.UpdateRemark(it) }

        val editModeAction = preoTaskStatus.toObservable()
                .map {
                    // Editing is allowed only while the task status is NOT_COMPLETED.
                    RemarkPartialState.EditMode(it == PreoTaskStatus.NOT_COMPLETED)
                }

        val undoRemarkChanges = intent(RemarkView::closeRemarkIntent)
                .map {
                    RemarkPartialState.UndoRemarkChanges
                }

        val saveRemarkAction = intent(RemarkView::saveRemarkIntent)
                .switchMapWithLastState { state, _ -> interactor.saveRemark(requireNotNull(state.currentRemarkState)) }

        val selectRemarkAction = intent(RemarkView::selectRemarkIntent)
                .map { RemarkPartialState.SelectRemark(it) }

        val deleteRemarkAction = intent(RemarkView::deleteRemark)
                .switchMapWithLastState { state, _ -> interactor.deleteRemark(requireNotNull(state.currentRemarkState)) }

        val partialStates = listOf(
                initialRemarksAction,
                createNewRemarkAction,
                updateRemarkAction,
                undoRemarkChanges,
                saveRemarkAction,
                selectRemarkAction,
                deleteRemarkAction,
                editModeAction
        )

        return Observable.merge(partialStates)
    }

    private fun subscribeActions(actions: Observable<RemarkPartialState>) {
        bind(actions.subscribe { partialState ->
            if (partialState is RemarkPartialState.Error) {
                systemMessage.send(resourceManager.getString(R.string.errorHappend))
                Timber.e(partialState.t)
            }
        })
    }

}
