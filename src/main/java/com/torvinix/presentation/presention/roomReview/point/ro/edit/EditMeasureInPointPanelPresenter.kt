/*
 * Handles the delete confirmation in the measure edit panel. A confirmation shows progress and
 * calls the interactor; the resulting partial states both hide progress and, on MeasureDeleted,
 * set shouldClose in the view state. Other partial-state kinds leave the state unchanged.
 */
package com.torvinix.presentation.presention.roomReview.point.ro.edit

import com.torvinix.domain.entity.rooms.detail.room3d.points.editMeasure.EditMeasureInPointPartialState
import com.torvinix.domain.entity.rooms.detail.room3d.points.editMeasure.EditMeasureInPointViewState
import com.torvinix.domain.interactor.point.ro.EditMeasureInteractor
import com.torvinix.presentation.presention.base.BaseMviPresenter
import com.torvinix.presentation.system.message.SystemMessage
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import javax.inject.Inject

class EditMeasureInPointPanelPresenter @Inject constructor(
    private val systemMessage: SystemMessage,
    private val interactor: EditMeasureInteractor
) : BaseMviPresenter<EditMeasureInPointPanelView, EditMeasureInPointViewState>() {

    override fun bindIntents() {
        // share lets the side-effect subscriber and the scan use one upstream, so each
        // confirmation triggers deleteMeasureInPoint once rather than once per subscriber.
        val actions = getActions()
            .share()

        subscribeActions(actions)

        val state = actions
            .scan(newViewState(), stateReducer)

        subscribeViewState(state, EditMeasureInPointPanelView::render)
    }

    private fun newViewState() = EditMeasureInPointViewState()

    private val stateReducer: BiFunction<EditMeasureInPointViewState, EditMeasureInPointPartialState, EditMeasureInPointViewState> =
        BiFunction { viewState, partialState ->
            when (partialState) {
                is EditMeasureInPointPartialState.MeasureDeleted -> viewState.copy(shouldClose = true)
                is EditMeasureInPointPartialState.LastMeasureLoaded -> viewState
                EditMeasureInPointPartialState.LastMeasureNotPresent -> viewState
                is EditMeasureInPointPartialState.LastMeasureType -> viewState
            }
        }

    private fun subscribeActions(actions: Observable<EditMeasureInPointPartialState>) {
        val sub = actions
            .subscribe {
                // Progress turned on before the delete call is turned off only when MeasureDeleted
                // arrives.
                when (it) {
                    is EditMeasureInPointPartialState.MeasureDeleted -> systemMessage.showProgress(
                        false
                    )
                }
            }

        bind(sub)
    }

    private fun getActions(): Observable<EditMeasureInPointPartialState> {
        val deleteAgreementAction = intent(EditMeasureInPointPanelView::deleteAgreement)
            .doOnNext { systemMessage.showProgress(true) }
            .switchMap { interactor.deleteMeasureInPoint() }

        return deleteAgreementAction
    }

}
