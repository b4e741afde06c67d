/*
 * Manages the swab or sampling edit screen: interactor edit notifications, save clicks and delete
 * confirmations are merged into partial states and reduced into a view state holding needToSave
 * and shouldClose. Edit notifications arrive with no view intent, so needToSave follows the
 * interactor.
 */
package com.torvinix.presentation.presention.roomReview.point.ro.edit

import com.torvinix.domain.entity.rooms.detail.room3d.points.editMeasure.EditMeasureSwabOrSamplingPartialState
import com.torvinix.domain.entity.rooms.detail.room3d.points.editMeasure.EditMeasureSwabOrSamplingViewState
import com.torvinix.domain.interactor.point.ro.EditMeasureInteractor
import com.torvinix.presentation.presention.base.BaseMviPresenter
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import javax.inject.Inject

class EditMeasureSwabOrSamplingPresenter @Inject constructor(
    private val interactor: EditMeasureInteractor
) : BaseMviPresenter<EditMeasureSwabOrSamplingView, EditMeasureSwabOrSamplingViewState>() {

    override fun bindIntents() {
        val actions = getActions()
            .share()

        val state = actions
            .scan(newViewState(), stateReducer)

        subscribeViewState(state, EditMeasureSwabOrSamplingView::render)
    }

    private fun newViewState() = EditMeasureSwabOrSamplingViewState()

    private val stateReducer: BiFunction<EditMeasureSwabOrSamplingViewState, EditMeasureSwabOrSamplingPartialState, EditMeasureSwabOrSamplingViewState> =
        BiFunction { viewState, partialState ->
            when (partialState) {
                is EditMeasureSwabOrSamplingPartialState.NeedToSave -> viewState.copy(needToSave = partialState.needToSave)
                is EditMeasureSwabOrSamplingPartialState.MeasureSaved -> viewState.copy(
                    viewState.needToSave,
                    null,
                    true
                )
                is EditMeasureSwabOrSamplingPartialState.MeasureDeleted -> viewState.copy(shouldClose = true)
            }
        }

    private fun getActions(): Observable<EditMeasureSwabOrSamplingPartialState> {

        val editedMeasureAction = interactor.measureEdited()

        val saveClickAction = intent(EditMeasureSwabOrSamplingView::saveIntent)
            .switchMapWithLastState { _, _ -> interactor.saveMeasure() }

        val deleteAgreementAction = intent(EditMeasureSwabOrSamplingView::deleteAgreement)
            .switchMap { interactor.deleteMeasure() }

        return Observable.merge(editedMeasureAction, saveClickAction, deleteAgreementAction)
    }
}
