/*
 * Runs the swab measurement screen: five view intents are each turned into interactor streams of
 * partial states, merged, and folded by one reducer into a PointSwabViewState that goes to render.
 * Each change is applied to the previous state in arrival order, and the code and type edits read
 * the current state so the interactor edits the swab already shown.
 */
package com.torvinix.presentation.presention.roomReview.point.ro

import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure
import com.torvinix.domain.entity.rooms.detail.room3d.points.swab.PointSwabPartialState
import com.torvinix.domain.entity.rooms.detail.room3d.points.swab.PointSwabViewState
import com.torvinix.domain.interactor.point.ro.PointSwabInteractor
import com.torvinix.presentation.presention.base.BaseMviPresenter
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import javax.inject.Inject

class PointSwabPresenter @Inject constructor(
    private val interactor: PointSwabInteractor
) : BaseMviPresenter<PointSwabView, PointSwabViewState>() {

    override fun bindIntents() {
        // scan emits its seed first, so render receives an empty PointSwabViewState before any
        // intent produces a partial state.
        val state = intents
            .scan(newViewState(), stateReducer)
        subscribeViewState(state, PointSwabView::render)
    }

    private fun newViewState() = PointSwabViewState()

    /**
     * Each partial state replaces one field and keeps the rest; InitialSwabLoaded and SwabChanged
     * both overwrite swab, so whichever arrives last wins.
     */
    private val stateReducer: BiFunction<PointSwabViewState, PointSwabPartialState, PointSwabViewState> = BiFunction { viewState, partialState ->
        when (partialState) {
            is PointSwabPartialState.InitialSwabLoaded -> viewState.copy(swab = partialState.swab)
            is PointSwabPartialState.SwabTypesLoaded -> viewState.copy(swabTypes = partialState.swabTypes)
            is PointSwabPartialState.LastSwabNotPresent -> viewState.copy(lastSwab = null)
            is PointSwabPartialState.LastSwabLoaded -> viewState.copy(lastSwab = partialState.lastSwab)
            is PointSwabPartialState.SwabChanged -> viewState.copy(swab = partialState.swab)
            is PointSwabPartialState.EditLastSwab -> viewState.copy(editLastMeasureOpen = partialState.show)
        }
    }

    private val intents: Observable<PointSwabPartialState>
        get() {
            val initActions = intent(PointSwabView::initIntent)
                .switchMap { interactor.initSwab() }

            val changeSwabCodeAction = intent(PointSwabView::codeChangeIntent)
                .switchMapWithLastState { state, code -> interactor.editSwabCode(state.swab ?: PointMeasure.SwabMeasure(), code) }

            val changeSwabTypeAction = intent(PointSwabView::typeChangeIntent)
                .switchMapWithLastState { state, type -> interactor.editSwabType(state.swab, type) }

            val lastSwabTimeClickedAction = intent(PointSwabView::lastEditTimeClicked)
                .flatMap { lastState }
                .filter {
                    it.lastSwab != null
                }
                .switchMap {
                    interactor.changeLastSwab()
                }

            val hideDialogAction = intent(PointSwabView::hideDialogIntent)
                .switchMap { interactor.getLastSwab().startWith(PointSwabPartialState.EditLastSwab(false).partial()) }

            return Observable.merge(listOf(initActions, changeSwabCodeAction, changeSwabTypeAction, lastSwabTimeClickedAction, hideDialogAction))
        }
}
