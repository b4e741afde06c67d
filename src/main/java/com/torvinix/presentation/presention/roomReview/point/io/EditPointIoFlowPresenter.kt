/*
 * Coordinates the point editing flow and its two tabs. News about the edited point and card, a
 * card check from the interactor and save clicks are merged into one shared stream and folded into
 * EditIoPointFlowViewState. Saving writes the card and the point through the interactor using
 * fields of the latest state, then reports success and cancels the flow. Tab changes swap the root
 * screen through the router. Closing pushes the coordinates of the first seen creation point back
 * to PointCreatingChannel before cancelling.
 */
package com.torvinix.presentation.presention.roomReview.point.io

import com.torvinix.data.system.ResourceManager
import com.torvinix.data.toothpick.qualifier.EditCardNewsQualifier
import com.torvinix.data.toothpick.qualifier.EditIoPointNewsQualifier
import com.torvinix.domain.entity.rooms.detail.drawing.ObservableWrapper
import com.torvinix.domain.entity.rooms.detail.room3d.creation.CreatedPoint
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointIoCreation
import com.torvinix.domain.entity.rooms.detail.room3d.points.EditCardNews
import com.torvinix.domain.entity.rooms.detail.room3d.points.EditIoPointFlowViewState
import com.torvinix.domain.entity.rooms.detail.room3d.points.EditIoPointNews
import com.torvinix.domain.entity.rooms.detail.room3d.points.EditIoPointPartialViewState
import com.torvinix.domain.event.PointCreatingChannel
import com.torvinix.domain.interactor.point.io.EditIoPointFlowInteractor
import com.torvinix.presentation.presention.base.BaseMviPresenter
import com.torvinix.presentation.presention.roomReview.point.EditIoPointTab
import com.torvinix.presentation.system.message.SystemMessage
import com.torvinix.presentation.ui.Screens

import io.reactivex.Observable
import io.reactivex.functions.BiFunction

import javax.inject.Inject

import ru.terrakok.cicerone.Router

import com.torvinix.presentation.R

class EditPointIoFlowPresenter @Inject constructor(
    private val router: Router,
    @EditIoPointNewsQualifier
    private val editPointNews: ObservableWrapper<EditIoPointNews>,
    @EditCardNewsQualifier
    private val editCardNews: ObservableWrapper<EditCardNews>,
    private val creatingChannel: PointCreatingChannel,
    private val interactor: EditIoPointFlowInteractor,
    private val systemMessage: SystemMessage,
    private val resourceManager: ResourceManager
) : BaseMviPresenter<EditPointIoFlowView, EditIoPointFlowViewState>() {

    private val stateReducer =
        BiFunction<EditIoPointFlowViewState, EditIoPointPartialViewState, EditIoPointFlowViewState> { oldState, action ->
            when (action) {
                is EditIoPointPartialViewState.PointChanged -> {
                    // The first point ever received is kept as initialPoint, while pointToSave
                    // follows every change. After points A then B, initialPoint is A and
                    // pointToSave is B. Closing relies on this to report the starting point.
                    val initialPoint = if (oldState.initialPoint == null) {
                        action.point
                    } else {
                        oldState.initialPoint
                    }

                    oldState.copy(
                        initialPoint = initialPoint,
                        pointToSave = action.point
                    )
                }
                is EditIoPointPartialViewState.PointSaved -> {
                    oldState
                }
                is EditIoPointPartialViewState.IssueResultFormatForPoint -> {
                    // Nothing in this reducer sets showIoTab back to false.
                    oldState.copy(showIoTab = true)
                }
                is EditIoPointPartialViewState.CardChanged -> {
                    oldState.copy(
                        card = action.card,
                        attributeMap = action.attributeMap,
                        pattern = action.pattern
                    )
                }

                is EditIoPointPartialViewState.IoDataChanged -> {
                    oldState
                }
            }
        }

    private fun getActions(): Observable<EditIoPointPartialViewState> {
        // The when is the flatMap result, so each new EditIoPointNews subtype needs a branch that
        // returns an observable.
        val pointChangedAction = editPointNews
            .toObservable()
            .flatMap {
                when (it) {
                    is EditIoPointNews.PointChange -> {
                        Observable.just<EditIoPointPartialViewState>(
                            EditIoPointPartialViewState.PointChanged(
                                it.point
                            )
                        )
                    }
                }
            }

        val cardNewsActions = editCardNews
            .toObservable()
            .flatMap {
                when (it) {
                    is EditCardNews.CardChanged -> {

                        Observable.just<EditIoPointPartialViewState>(
                            EditIoPointPartialViewState.CardChanged(
                                it.card,
                                it.attributeMap,
                                it.pattern
                            )
                        )
                    }
                }
            }

        // This source is already typed as partial states, so it joins the merge unchanged.
        val checkCardAction = interactor.checkCard()

        // With switchMap, a new save click drops a save still in progress. The lambda reads card,
        // pattern, attributeMap, pointToSave and the two need flags from the state it is given.
        val saveAction = intent(EditPointIoFlowView::savePointIntent)
            .switchMapWithLastState {
                Observable.merge(
                    interactor.saveCard(
                        card,
                        pattern,
                        attributeMap,
                        pointToSave,
                        needSaveCard
                    ),
                    interactor.savePoint(pointToSave, needSavePoint)
                ).toList()
                    .filter {
                        // toList waits for both saves to complete. An empty list means neither
                        // emitted anything, so no PointSaved is produced and no success message is
                        // sent. A save that never completes blocks this in the same way.
                        it.isNotEmpty()
                    }
                    .flatMapObservable {
                        Observable.just(
                            EditIoPointPartialViewState.PointSaved.partial()
                        )
                    }
            }
            .doOnNext {
                // Runs once per PointSaved: it shows the saved message, then ends the flow through
                // interactor.cancel().
                systemMessage.send(resourceManager.getString(R.string.measures_saved))
                interactor.cancel()
            }

        return Observable.merge(
            saveAction,
            pointChangedAction,
            cardNewsActions,
            checkCardAction
        ).share()
    }

    override fun bindIntents() {
        val state = EditIoPointFlowViewState()

        val actions = getActions()

        // Tab and close handling are subscribed apart from the state fold and read state only
        // through lastState.
        subscribeEvents()

        actions
            .scan(state, stateReducer)
            .subscribeViewState(EditPointIoFlowView::render)
    }

    private fun subscribeEvents() {
        // distinctUntilChanged stops a repeated tab selection from rebuilding the same screen.
        // newRootScreen replaces the whole navigation chain with the chosen screen.
        intent(EditPointIoFlowView::tabChangedIntent)
            .distinctUntilChanged()
            .subscribe {
                when (it) {
                    is EditIoPointTab.EditIoDataTab -> {
                        router.newRootScreen(
                            Screens.CardPointScreen
                        )
                    }
                    is EditIoPointTab.EditCommonDataPointTab -> {
                        router.newRootScreen(
                            Screens.EditPointScreenIo
                        )
                    }
                }
            }
            .bind()

        // Only the first close counts. States lacking a point, or whose first point is not a
        // PointIoCreation, send no coordinates and never reach interactor.cancel() here.
        intent(EditPointIoFlowView::closeIntent)
            .take(1)
            .switchMap {
                lastState
            }
            // Rx mappers must not return null, so states without an initial point are skipped here
            .filter {
                it.initialPoint != null
            }
            .map {

                it.initialPoint
            }
            .ofType(PointIoCreation::class.java)
            .doOnNext {
                // Copies the uuid and x, y, z of the starting point, not pointToSave, so the
                // creation channel gets back the position the point had when editing began.
                creatingChannel.updateCoordinates(
                    it.run {
                        CreatedPoint(
                                uuid = uuid,
                                x = x,
                                y = y,
                                z = z
                            )
                    }
                )
            }
            .subscribe {
                interactor.cancel()
            }
            .bind()
    }
}
