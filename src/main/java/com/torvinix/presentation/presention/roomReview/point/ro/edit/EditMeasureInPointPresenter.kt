/*
 * Shows the last measure and measure type in the edit dialog by merging two interactor streams,
 * with no view intent, and folding them into EditMeasureInPointViewState for render. It reduces
 * the same partial-state type as the panel presenter, but this reducer ignores MeasureDeleted and
 * updates lastMeasure and measureType.
 */
package com.torvinix.presentation.presention.roomReview.point.ro.edit

import com.torvinix.domain.entity.rooms.detail.room3d.points.editMeasure.EditMeasureInPointPartialState
import com.torvinix.domain.entity.rooms.detail.room3d.points.editMeasure.EditMeasureInPointViewState
import com.torvinix.domain.interactor.point.ro.PointMeasureInteractor
import com.torvinix.presentation.presention.base.BaseMviPresenter
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import javax.inject.Inject

class EditMeasureInPointPresenter @Inject constructor(
    private val interactor: PointMeasureInteractor
) : BaseMviPresenter<EditMeasureInPointView, EditMeasureInPointViewState>() {

    override fun bindIntents() {
        val actions = getActions()
            .share()

        val state = actions
            .scan(newViewState(), stateReducer)

        subscribeViewState(state, EditMeasureInPointView::render)
    }

    private fun newViewState() = EditMeasureInPointViewState()

    private val stateReducer: BiFunction<EditMeasureInPointViewState, EditMeasureInPointPartialState, EditMeasureInPointViewState> =
        BiFunction { viewState, partialState ->
            when (partialState) {
                is EditMeasureInPointPartialState.MeasureDeleted -> viewState
                is EditMeasureInPointPartialState.LastMeasureLoaded -> viewState.copy(lastMeasure = partialState.lastMeasure)
                // LastMeasureNotPresent is matched by equality, not a type check, and clears any
                // earlier lastMeasure to null.
                EditMeasureInPointPartialState.LastMeasureNotPresent -> viewState.copy(lastMeasure = null)
                is EditMeasureInPointPartialState.LastMeasureType -> viewState.copy(measureType = partialState.measureType)
            }
        }

    private fun getActions(): Observable<EditMeasureInPointPartialState> {
        // Both streams are obtained once per bindIntents, with no user trigger.
        val lastMeasure = interactor.getLastMeasureInDialog()

        val measureType = interactor.getMeasureTypeInDialog()

        return Observable.merge(lastMeasure, measureType)
    }
}
