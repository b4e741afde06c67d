/*
 * Turns explication parameters and drawing events into a stream of DrawingViewState for
 * DrawingView. A one-shot init action computes pixel data off the UI thread, and draw events from
 * the view are merged with it. A reducer folds both into state, which is rendered on the UI
 * scheduler.
 */
package com.torvinix.presentation.presention.roomReview.drawing

import com.torvinix.domain.entity.rooms.detail.drawing.DrawingPartialState
import com.torvinix.domain.entity.rooms.detail.drawing.DrawingViewState
import com.torvinix.domain.entity.rooms.detail.drawing.ExplicationParams
import com.torvinix.domain.system.SchedulersProvider
import com.torvinix.presentation.presention.base.BaseMviPresenter
import com.torvinix.presentation.utils.computePixels

import io.reactivex.Observable
import io.reactivex.functions.BiFunction

import javax.inject.Inject

class DrawingPresenter @Inject constructor(
    private val explicationParams: ExplicationParams,
    private val schedulersProvider: SchedulersProvider
) : BaseMviPresenter<DrawingView, DrawingViewState>() {

    override fun bindIntents() {
        // Rendering starts with initDraw off, and it stays off until the InitDraw action supplies
        // pixels and size.
        val initialState = DrawingViewState(
            loading = true,
            initDraw = false
        )

        val allActions: Observable<DrawingPartialState> = actions().share()
        // scan emits the initial state first, then one state per action. distinctUntilChanged
        // drops any state equal to the previous one, so DrawAdded(true) arriving twice in a row
        // renders only once.
        val state = allActions.scan(initialState, stateReducer).distinctUntilChanged()

        subscribeViewState(state, DrawingView::render)
    }

    private fun actions(): Observable<DrawingPartialState> {
        // Emits the injected params once per subscription, so pixels are computed a single time,
        // on the computation scheduler chosen by subscribeOn.
        val initDrawing = Observable.just(explicationParams)
            .subscribeOn(schedulersProvider.computation())
            .map {
                DrawingPartialState.InitDraw(
                    computePixels(
                        it.screenShotFilePath,
                        it.explicationWidth,
                        it.explicationHeight
                    ),
                    it.explicationHeight,
                    it.explicationWidth
                )
            }

        val drawingAddedAction = intent(DrawingView::drawAdded)
            .map(DrawingPartialState::DrawAdded)

        // After observeOn, both merged streams are delivered on the UI scheduler, so the reducer
        // and render run there wherever each action was produced.
        return Observable.merge(
            listOf(
                initDrawing,
                drawingAddedAction
            )
        )
            .observeOn(schedulersProvider.ui())
    }

    /**
     * Each action replaces only its own fields. InitDraw fills pixels and dimensions and marks
     * initDraw, while DrawAdded keeps the latest flag from the view.
     */
    private val stateReducer = BiFunction { state: DrawingViewState, partialState: DrawingPartialState ->
        when (partialState) {
            is DrawingPartialState.InitDraw -> state.copy(
                pixels = partialState.list,
                height = partialState.height,
                width = partialState.width,
                initDraw = true
            )
            is DrawingPartialState.DrawAdded -> state.copy(
                drawAdded = partialState.added
            )
        }
    }
}
