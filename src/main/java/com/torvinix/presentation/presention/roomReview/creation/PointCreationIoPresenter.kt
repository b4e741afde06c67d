/*
 * Drives a point-creation form in an MVI loop: user intents and coordinate updates from a shared
 * creating channel become partial states, which are merged and then folded by a reducer into the
 * view state that the view renders. The same merged stream is also subscribed for side effects, so
 * saved, cancel and error results go back to the channel or appear as messages. X and Y edits are
 * sent to the channel before they reach the reducer. The channel's own coordinate stream seeds the
 * point and triggers a one-time load of point types.
 */
package com.torvinix.presentation.presention.roomReview.creation

import com.torvinix.data.system.ResourceManager
import com.torvinix.domain.entity.rooms.detail.room3d.creation.CreatedPoint
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointCreationIoPartialState
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointCreationIoViewState
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointIoCreation
import com.torvinix.domain.event.PointCreatingChannel
import com.torvinix.domain.interactor.point.creation.PointCreationIoInteractor
import com.torvinix.presentation.R
import com.torvinix.presentation.presention.base.BaseMviPresenter
import com.torvinix.presentation.system.message.SystemMessage
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import javax.inject.Inject
import timber.log.Timber

class PointCreationIoPresenter @Inject constructor(
        private val creatingChannel: PointCreatingChannel,
        private val interactor: PointCreationIoInteractor,
        private val systemMessage: SystemMessage,
        private val resourceManager: ResourceManager
) : BaseMviPresenter<PointCreationIoView, PointCreationIoViewState>() {

    override fun bindIntents() {
        val initialState = PointCreationIoViewState()
        // share() keeps both subscribers below, the side effects and the reducer, on one upstream
        // subscription, so save calls and channel updates run once per intent rather than twice.
        val actions = getActions().share()
        subscribeActions(actions)
        val stateObservable = actions.scan(initialState, stateReducer)
        subscribeViewState(stateObservable, PointCreationIoView::render)
    }

    /**
     * Result, progress and cancel partials leave the state untouched; they matter only for the
     * side effects in subscribeActions. Height, comment and type edits apply only once a point
     * exists, because point?.copy keeps a null point null.
     */
    private val stateReducer = BiFunction { oldState: PointCreationIoViewState, partialState: PointCreationIoPartialState ->
        when (partialState) {
            is PointCreationIoPartialState.Error -> oldState
            is PointCreationIoPartialState.Saved -> oldState
            is PointCreationIoPartialState.Loading -> oldState
            is PointCreationIoPartialState.Cancel -> oldState
            is PointCreationIoPartialState.CancelNoChanges -> oldState
            is PointCreationIoPartialState.PointCoordinates -> oldState.coordinatesReceived(partialState)
            is PointCreationIoPartialState.Height -> {
                oldState.copy(point = oldState.point?.copy(height = partialState.height))
            }
            is PointCreationIoPartialState.Commentary -> {
                oldState.copy(point = oldState.point?.copy(comment = partialState.comment))
            }
            is PointCreationIoPartialState.PointTypesList -> {
                oldState.copy(pointTypes = partialState.list)
            }
            is PointCreationIoPartialState.PointTypePartial -> {
                oldState.copy(point = oldState.point?.copy(pointType = partialState.type))
            }
        }
    }

    /**
     * With no point yet, the received coordinates create a new one marked createdOnDevice. After
     * that, only x and y are replaced, and z, height, comment and type are kept. For example, a
     * point at (1,2,3) receiving (5,6,9) becomes (5,6,3).
     */
    private fun PointCreationIoViewState.coordinatesReceived(pCoordinates: PointCreationIoPartialState.PointCoordinates): PointCreationIoViewState {
        return point?.let {
            copy(point = it.copy(x = pCoordinates.point.x, y = pCoordinates.point.y))
        } ?: run {
            val created = pCoordinates.point
            copy(point = PointIoCreation(created.uuid, created.x, created.y, created.z, createdOnDevice = true))
        }
    }

    private fun getActions(): Observable<PointCreationIoPartialState> {
        // Emits Cancel when the last state holds a point and CancelNoChanges when it does not; the
        // cast lets both branches share the partial-state type.
        val closeIntent = intent(PointCreationIoView::closeIntent)
                .switchMap { lastState }
                .map { state ->
                    state.point?.let {
                        PointCreationIoPartialState.Cancel
                    } ?: PointCreationIoPartialState.CancelNoChanges as PointCreationIoPartialState
                }

        // Builds the full coordinate from the new X plus the last rendered y, z and uuid, using 0
        // for a missing y or z. An X change that arrives before any state has been rendered is
        // dropped by withLatestFrom.
        val xIntent = intent(PointCreationIoView::xCoordinateChanges)
                .withLatestFrom(viewStateObservable, BiFunction { newX: Int, oldState: PointCreationIoViewState ->
                    val point = oldState.point
                    CreatedPoint(newX, point?.y ?: 0, point?.z ?: 0, point?.uuid ?: "")
                })
                .doOnNext(creatingChannel::updateCoordinates)
                .map { PointCreationIoPartialState.PointCoordinates(it) }

        val yIntent = intent(PointCreationIoView::yCoordinateChanges)
                .withLatestFrom(viewStateObservable, BiFunction { newY: Int, oldState: PointCreationIoViewState ->
                    val point = oldState.point
                    CreatedPoint(point?.x ?: 0, newY, point?.z ?: 0, point?.uuid ?: "")
                })
                .doOnNext(creatingChannel::updateCoordinates)
                .map { PointCreationIoPartialState.PointCoordinates(it) }

        // Text that is not a whole number, including empty text, becomes a null height; for
        // example, "12a" gives null.
        val heightIntent = intent(PointCreationIoView::heightChanges)
                .map { it.toIntOrNull() }
                .map { PointCreationIoPartialState.Height(it) }

        val commentIntent = intent(PointCreationIoView::commentaryChanges)
                .map { PointCreationIoPartialState.Commentary(it) }

        // Shared because both the type loading and the coordinate updates consume it;
        // distinctUntilChanged skips a coordinate equal to the previous one.
        val pureCoordinatesIntent = creatingChannel
                .getCoordinatesChanges()
                .distinctUntilChanged()
                .share()

        // take(1) loads the point types only for the first coordinate, not on every move.
        val typesIntent = pureCoordinatesIntent
                .take(1)
                .switchMap { interactor.getTypes() }

        val coordinatesIntent = pureCoordinatesIntent
                .map { PointCreationIoPartialState.PointCoordinates(it) }

        val saveIntent = intent(PointCreationIoView::savePoint)
                .switchMapWithLastState {
                    interactor.savePoint(point)
                }

        val typeChosen = intent(PointCreationIoView::pointTypeChanges)
                .map { PointCreationIoPartialState.PointTypePartial(it) }

        return mutableListOf(
                closeIntent, coordinatesIntent, xIntent, yIntent, heightIntent,
                commentIntent, saveIntent, typesIntent, typeChosen
        ).run { Observable.merge(this) }
    }

    /**
     * Handles only the partials that carry effects; the rest are consumed by the reducer alone.
     */
    private fun subscribeActions(actions: Observable<PointCreationIoPartialState>) {
        actions.subscribe {
            when (it) {
                is PointCreationIoPartialState.Error -> handleError(it.t)
                is PointCreationIoPartialState.Loading -> systemMessage.showProgress(it.loading)
                is PointCreationIoPartialState.Saved -> {
                    creatingChannel.setCreatingMode(PointCreatingChannel.NewPoint.Saved(it.point))
                }
                is PointCreationIoPartialState.CancelNoChanges -> {
                    creatingChannel.setCreatingMode(PointCreatingChannel.NewPoint.CloseWithNoChanges)
                }
                is PointCreationIoPartialState.Cancel -> {
                    creatingChannel.setCreatingMode(PointCreatingChannel.NewPoint.Close)
                }
            }
        }.bind()
    }

    /**
     * Logs the throwable and shows one generic localized error text whatever the kind of failure.
     */
    private fun handleError(t: Throwable) {
        Timber.e(t)
        systemMessage.send(
                resourceManager.getString(R.string.errorHappend)
        )
    }
}
