/*
 * Turns the screen's edit intents and the creating channel's events into a single edit state for a
 * point, and pushes coordinate changes back to the channel. Each intent is switch-mapped through
 * the interactor into partial states. These are merged with the interactor's initial load and the
 * channel's screen type, then folded by reduceState into one shared, deduplicated state stream.
 * That stream renders the view and, for points created on the device, drives updateCoordinates.
 */
package com.torvinix.presentation.presention.roomReview.point.common

import com.torvinix.domain.entity.rooms.detail.room3d.creation.CreatedPoint
import com.torvinix.domain.entity.rooms.detail.room3d.points.common.EditCommonPointPartialState
import com.torvinix.domain.entity.rooms.detail.room3d.points.common.EditCommonPointViewState
import com.torvinix.domain.event.PointCreatingChannel
import com.torvinix.domain.interactor.point.EditCommonPointInteractor
import com.torvinix.presentation.extension.mapNotNull
import com.torvinix.presentation.presention.base.BaseMviPresenter
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import javax.inject.Inject

class EditCommonPointAttributesPresenter @Inject constructor(
    private val creatingChannel: PointCreatingChannel,
    private val interactor: EditCommonPointInteractor
) : BaseMviPresenter<EditCommonPointAttributesView, EditCommonPointViewState>() {
    private val stateReducer = BiFunction(::reduceState)

    override fun bindIntents() {
        val actions = getActions()
        // scan starts from a default EditCommonPointViewState, so render can run before any
        // partial state arrives. share lets both subscribers below run off one scan instead of
        // each building its own copy of the intent pipelines.
        val states = actions
            .scan(EditCommonPointViewState(), stateReducer)
            .distinctUntilChanged()
            .share()

        subscribeViewState(states, EditCommonPointAttributesView::render)
        movePointOnExplicationIfCoordinatesChanged(states)
    }

    /**
     * Each partial state replaces only its own field. EditablePointLoaded and EditablePointChanged
     * both overwrite point, so whichever arrives last wins.
     */
    private fun reduceState(
        oldState: EditCommonPointViewState,
        it: EditCommonPointPartialState
    ): EditCommonPointViewState = when (it) {
        is EditCommonPointPartialState.EditablePointLoaded -> oldState.copy(point = it.point)
        is EditCommonPointPartialState.PointTypesLoaded -> oldState.copy(pointTypes = it.pointTypes)
        is EditCommonPointPartialState.EditablePointChanged -> oldState.copy(point = it.point)
        is EditCommonPointPartialState.MeasureTypesLoaded -> oldState.copy(measureTypes = it.types)
        is EditCommonPointPartialState.ScreenType -> oldState.copy(isExplication = it.isExplication)
    }

    /**
     * Only device-created points are forwarded. distinctUntilChanged skips any CreatedPoint equal
     * to the one before, so a state change such as a comment edit need not send the same
     * coordinates again.
     */
    private fun movePointOnExplicationIfCoordinatesChanged(states: Observable<EditCommonPointViewState>) {
        states
            .mapNotNull { it.point }
            .filter { it.createdOnDevice }
            .map { CreatedPoint(it.x, it.y, it.z, it.id) }
            .distinctUntilChanged()
            .doOnNext(creatingChannel::updateCoordinates)
            .subscribe()
            .bind()
    }

    private fun getActions(): Observable<EditCommonPointPartialState> {
        val initActions = interactor.initEdit()

        // switchMap drops the pending interactor result when a newer type arrives, so only the
        // latest selection reaches the state.
        val typeChangedActions = intent(EditCommonPointAttributesView::typeChangesIntent)
            .switchMap(interactor::typeChanged)

        val heightChangedActions = intent(EditCommonPointAttributesView::heightChangesIntent)
            .switchMap { interactor.heightChanged(it.toIntOrNull()) }

        val measureTypeChangesAction = intent(EditCommonPointAttributesView::measureTypeChangesIntent)
            .switchMap(interactor::measureTypeChanged)

        val xChangesAction = intent(EditCommonPointAttributesView::xChangesIntent)
            .switchMap(interactor::xCoordinateChanged)

        val yChangesAction = intent(EditCommonPointAttributesView::yChangesIntent)
            .switchMap(interactor::yCoordinateChanged)

        val commentChangesAction = intent(EditCommonPointAttributesView::commentChangesIntent)
            .switchMap(interactor::commentChanged)

        val screenType = creatingChannel.screenType.map {
            EditCommonPointPartialState.ScreenType(it == PointCreatingChannel.ScreenType.EXPLICATION)
        }

        // The id comes from the point in the latest state, with orEmpty standing in when no point
        // is loaded yet. This subscription is bound on its own and adds no partial state.
        intent(EditCommonPointAttributesView::showElementIntent)
            .switchMapWithLastState { state, _ ->
                interactor.sendShowElementTo3d(state.point?.id.orEmpty())
            }
            .subscribe()
            .bind()

        // merge interleaves sources as they emit, so list order does not set the order of partial
        // states.
        return Observable.merge(
            listOf(
                typeChangedActions,
                initActions,
                heightChangedActions,
                measureTypeChangesAction,
                xChangesAction,
                yChangesAction,
                commentChangesAction,
                screenType
            )
        )
    }
}
