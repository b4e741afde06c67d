/*
 * Runs the point-creation form for a room review as an MVI loop. View intents, coordinates from
 * the shared PointCreatingChannel and interactor results all become partial states. These are
 * merged into one stream and folded into the view state that the view renders. The same stream is
 * also subscribed for side effects: save and cancel outcomes go back to the channel, errors are
 * logged and reported, and loading toggles progress. The first coordinates from the channel create
 * the point and start loading point and measure types.
 */
package com.torvinix.presentation.presention.roomReview.creation

import com.torvinix.data.system.ResourceManager
import com.torvinix.domain.entity.rooms.detail.room3d.creation.CreatedPoint
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointCreationRoPartialState
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointCreationRoPartialState.Cancel
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointCreationRoPartialState.CancelNoChanges
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointCreationRoPartialState.Commentary
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointCreationRoPartialState.Error
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointCreationRoPartialState.Height
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointCreationRoPartialState.Loading
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointCreationRoPartialState.MeasureTypePartial
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointCreationRoPartialState.MeasureTypesList
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointCreationRoPartialState.PointCoordinates
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointCreationRoPartialState.PointTypePartial
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointCreationRoPartialState.PointTypesList
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointCreationRoPartialState.Saved
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointCreationRoViewState
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointRoCreation
import com.torvinix.domain.event.PointCreatingChannel
import com.torvinix.domain.interactor.point.creation.PointCreationRoInteractor
import com.torvinix.presentation.R
import com.torvinix.presentation.presention.base.BaseMviPresenter
import com.torvinix.presentation.system.message.SystemMessage

import io.reactivex.Observable
import io.reactivex.functions.BiFunction

import timber.log.Timber

import javax.inject.Inject

class PointCreationRoPresenter @Inject constructor(
    private val creatingChannel: PointCreatingChannel,
    private val interactor: PointCreationRoInteractor,
    private val systemMessage: SystemMessage,
    private val resourceManager: ResourceManager
) : BaseMviPresenter<PointCreationRoView, PointCreationRoViewState>() {


    /**
     * Height, comment and type edits use point?.copy, so while no point exists the point stays
     * null and those edits are dropped. Error, Saved, Loading, Cancel and CancelNoChanges leave
     * the state unchanged here because they are handled only in subscribeActions.
     */
    private val stateReducer = BiFunction { oldState: PointCreationRoViewState, partialState: PointCreationRoPartialState ->
        return@BiFunction when (partialState) {
            is PointCoordinates -> coordinatesReceived(oldState, partialState)
            is PointCreationRoPartialState.Height -> oldState.copy(point = oldState.point?.copy(height = partialState.height))
            is PointCreationRoPartialState.Commentary -> oldState.copy(point = oldState.point?.copy(comment = partialState.comment))
            is PointCreationRoPartialState.PointTypePartial -> oldState.copy(point = oldState.point?.copy(pointType = partialState.type))
            is PointCreationRoPartialState.MeasureTypePartial -> oldState.copy(point = oldState.point?.copy(measureTypePlan = partialState.type))
            is MeasureTypesList -> oldState.copy(measuresList = partialState.list)
            is PointTypesList -> oldState.copy(pointTypesList = partialState.list)
            is Error,
            is Saved,
            is Loading,
            is Cancel,
            is CancelNoChanges -> oldState
        }
    }

    override fun bindIntents() {
        val initialState = PointCreationRoViewState()

        // share lets the side-effect subscriber and the scan use one upstream subscription, so
        // getTypes and savePoint are not run once per subscriber.
        val actions = getActions().share()
        subscribeActions(actions)
        // scan emits initialState first, then one reduced state for each partial state.
        subscribeViewState(actions.scan(initialState, stateReducer), PointCreationRoView::render)
    }

    /**
     * An existing point keeps its uuid, z and other fields, and only x and y change. For example,
     * (1, 2, 5) receiving (3, 4, 9) becomes (3, 4, 5). With no point yet, a new one is built from
     * all four incoming values.
     */
    private fun coordinatesReceived(oldState: PointCreationRoViewState, p: PointCoordinates) =
        oldState.point?.let { oldPoint ->
            oldState.copy(
                point = oldPoint.copy(
                    x = p.point.x.toFloat(),
                    y = p.point.y.toFloat()
                )
            )
        }
            ?: oldState.copy(
                point = PointRoCreation(
                    uuid = p.point.uuid,
                    x = p.point.x.toFloat(),
                    y = p.point.y.toFloat(),
                    z = p.point.z.toFloat()
                )
            )


    private fun getActions(): Observable<PointCreationRoPartialState> {
        val closeIntent: Observable<PointCreationRoPartialState> = intent(PointCreationRoView::closeIntent)
            .switchMap { lastState }
            .map {
                // Closing before any point exists reports CancelNoChanges, otherwise Cancel.
                if (it.point == null) CancelNoChanges
                else Cancel
            }

        // The new X is combined with the latest state's y, z and uuid, each truncated by toInt.
        // With state point (1.7, 2.9, 3.0), newX 5 gives CreatedPoint(5, 2, 3, uuid). With no
        // point, the other values default to 0 and the uuid is empty. The result is pushed to the
        // channel and also reduced locally.
        val xIntent: Observable<PointCreationRoPartialState> = intent(PointCreationRoView::xCoordinateChanges)
            .withLatestFrom(getViewStateObservable(), BiFunction { newX: Int, state: PointCreationRoViewState ->
                return@BiFunction CreatedPoint(
                    newX,
                    state.point?.y?.toInt() ?: 0,
                    state.point?.z?.toInt() ?: 0,
                    state.point?.uuid ?: ""
                )
            })
            .doOnNext { creatingChannel.updateCoordinates(it) }
            .map { PointCoordinates(it) }

        // Mirrors xIntent, taking x, z and uuid from the latest state and the new Y from the view.
        val yIntent: Observable<PointCreationRoPartialState> = intent(PointCreationRoView::yCoordinateChanges)
            .withLatestFrom(getViewStateObservable(), BiFunction { newY: Int, state: PointCreationRoViewState ->
                return@BiFunction CreatedPoint(
                    state.point?.x?.toInt() ?: 0,
                    newY,
                    state.point?.z?.toInt() ?: 0,
                    state.point?.uuid ?: ""
                )
            })
            .doOnNext { creatingChannel.updateCoordinates(it) }
            .map { PointCoordinates(it) }

        // Text that is empty or not an integer becomes Height(null), which clears the height.
        val heightIntent: Observable<PointCreationRoPartialState> = intent(PointCreationRoView::heightChanges)
            .map { Height(it.toIntOrNull()) }

        val commentIntent: Observable<PointCreationRoPartialState> = intent(PointCreationRoView::commentaryChanges)
            .map { Commentary(it) }

        val pointTypeIntent: Observable<PointCreationRoPartialState> = intent(PointCreationRoView::pointTypeChanges)
            .map { PointTypePartial(it) }

        val measureTypeIntent: Observable<PointCreationRoPartialState> = intent(PointCreationRoView::measureInPlanChanges)
            .map { MeasureTypePartial(it) }

        // distinctUntilChanged drops consecutive equal coordinates, and share lets typesIntent and
        // coordinatesIntent use one subscription to the channel.
        val pureCoordinatesIntent = creatingChannel.getCoordinatesChanges().distinctUntilChanged().share()

        // Point and measure types are loaded once, when the first coordinates arrive
        val typesIntent: Observable<PointCreationRoPartialState> = pureCoordinatesIntent
            .take(1)
            .switchMap {
                interactor.getTypes()
            }

        val coordinatesIntent: Observable<PointCoordinates> = pureCoordinatesIntent.map { PointCoordinates(it) }

        // On each save tap, the state is read once at that moment and its point, which may be
        // null, is passed to savePoint. A later tap cancels an unfinished save because of
        // switchMap.
        val saveIntent: Observable<PointCreationRoPartialState> = intent(PointCreationRoView::savePoint)
            .switchMap { getViewStateObservable().take(1) }
            .switchMap { interactor.savePoint(it.point) }

        // Every source feeds one stream, so the reducer and the side-effect handler see partial
        // states in arrival order.
        return Observable.merge(
            listOf(
                closeIntent, coordinatesIntent, xIntent, yIntent, heightIntent, commentIntent, pointTypeIntent,
                measureTypeIntent, saveIntent, typesIntent

            )
        )
    }

    /**
     * Only Saved, CancelNoChanges, Cancel, Error and Loading cause effects. All other partial
     * states are ignored here and matter only to the reducer.
     */
    private fun subscribeActions(actions: Observable<PointCreationRoPartialState>) {
        bind(actions
            .subscribe {
                when (it) {
                    is PointCreationRoPartialState.Saved -> creatingChannel.setCreatingMode(PointCreatingChannel
                        .NewPoint.Saved(it.point))
                    is PointCreationRoPartialState.CancelNoChanges -> creatingChannel.setCreatingMode(
                        PointCreatingChannel.NewPoint.CloseWithNoChanges)
                    is PointCreationRoPartialState.Cancel -> creatingChannel.setCreatingMode(
                        PointCreatingChannel.NewPoint.Close)
                    is Error -> handleError(it.t)
                    is Loading -> systemMessage.showProgress(it.loading)
                }
            })
    }

    /**
     * The throwable is logged and the user gets a generic localized message instead of error
     * details.
     */
    private fun handleError(t: Throwable?) {
        Timber.e(t)
        systemMessage.send(resourceManager.getString(R.string.errorHappend))
    }

}
