/*
 * Drives the sampling screen as an MVI loop. Intents from PointSamplingView are turned into
 * interactor calls, which return partial states. Those partial states are merged and scanned into
 * PointSamplingViewState for render. Edits to the code and the pollution depth read the latest
 * rendered state, so each edit builds on the current sampling. Opening and closing the
 * last-sampling dialog is also tracked in that state.
 */
package com.torvinix.presentation.presention.roomReview.point.ro

import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure
import com.torvinix.domain.entity.rooms.detail.room3d.points.sampling.PointSamplingPartialState
import com.torvinix.domain.entity.rooms.detail.room3d.points.sampling.PointSamplingViewState
import com.torvinix.domain.interactor.point.ro.PointSamplingInteractor
import com.torvinix.presentation.extension.toDoubleOrNull
import com.torvinix.presentation.presention.base.BaseMviPresenter
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import javax.inject.Inject

class PointSamplingPresenter @Inject constructor(
    private val interactor: PointSamplingInteractor
) : BaseMviPresenter<PointSamplingView, PointSamplingViewState>() {

    override fun bindIntents() {
        // The actions are not shared. The view-state subscription is their only consumer.
        val actions = getActions()
        subscribeViewState(actions.scan(PointSamplingViewState(), stateReducer), PointSamplingView::render)
    }

    /**
     * Initial loads and edits both replace the whole sampling. LastSamplingNotPresent clears the
     * previous sampling, so the last-edit click below becomes a no-op.
     */
    private val stateReducer = BiFunction { oldState: PointSamplingViewState, action: PointSamplingPartialState ->
        when (action) {
            is PointSamplingPartialState.InitialSamplingLoaded ->
                oldState.copy(sampling = action.sampling)
            is PointSamplingPartialState.SamplingChanged ->
                oldState.copy(sampling = action.sampling)
            is PointSamplingPartialState.LastSampling -> oldState.copy(lastSampling = action.lastSampling)
            is PointSamplingPartialState.LastSamplingNotPresent -> oldState.copy(lastSampling = null)
            is PointSamplingPartialState.EditLastSampling -> oldState.copy(editLastMeasureOpen = action.show)
        }
    }

    private fun getActions(): Observable<PointSamplingPartialState> {
        val initActions = intent(PointSamplingView::initIntent)
            .switchMap { interactor.initPointSampling() }
        // withLatestFrom pairs each code with the current state. It drops any code typed before
        // the first state is emitted. With no sampling yet, a new empty SamplingMeasure is edited
        // instead.
        val changeCodeActions = intent(PointSamplingView::codeChangeIntent)
            .withLatestFrom(getViewStateObservable()) { codeValue, oldState ->
                interactor.editSamplingCode(oldState.sampling ?: PointMeasure.SamplingMeasure(), codeValue)
            }
            .switchMap { it }

        val changePollutionDepthActions = intent(PointSamplingView::pollutionDepthChangeIntent)
            .withLatestFrom(getViewStateObservable()) { intent, oldState ->
                interactor.editPollutionDepth(
                    oldState.sampling ?: PointMeasure.SamplingMeasure(),
                    intent.toDoubleOrNull()
                )
            }
            .switchMap { it }

        // A click while there is no last sampling yields nothing. Only an existing last sampling
        // asks the interactor to open it for editing.
        val lastSamplingTimeClickedAction = intent(PointSamplingView::lastEditTimeClicked)
            .withLatestFrom(getViewStateObservable()) { _, state ->
                if (state.lastSampling == null) {
                    Observable.empty<PointSamplingPartialState>()
                } else {
                    interactor.changeLastSampling()
                }
            }
            .switchMap { it }
        val hideDialogAction = intent(PointSamplingView::hideDialogIntent)
            .switchMap {
                // startWith closes the dialog in the state first. The last sampling is then
                // reloaded, so changes made in the dialog appear afterwards.
                interactor.getLastSampling().startWith(PointSamplingPartialState.EditLastSampling(show = false).partial())
            }


        val actionsList = listOf(
            initActions,
            changeCodeActions,
            changePollutionDepthActions,
            lastSamplingTimeClickedAction,
            hideDialogAction
        )
        // All five streams feed one merged stream. Their order in the list has no effect on when
        // they emit.
        return Observable.merge(actionsList)
    }

}
