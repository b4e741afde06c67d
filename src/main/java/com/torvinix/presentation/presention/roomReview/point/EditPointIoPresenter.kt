/*
 * Drives a point edit screen in MVI style. View intents and screen-type events from the creating
 * channel become partial states, which are merged and folded by a reducer into a view state that
 * is rendered. Each state that has a current point is pushed into a point cache and a news
 * consumer. Points created on the device also have their coordinates forwarded to the creating
 * channel. Loading and Error actions never change state; they only drive progress and error
 * messages.
 */
package com.torvinix.presentation.presention.roomReview.point

import com.torvinix.data.system.ResourceManager
import com.torvinix.data.toothpick.qualifier.EditIoPointNewsQualifier
import com.torvinix.data.toothpick.qualifier.PointIoCacheQualifier
import com.torvinix.domain.entity.rooms.detail.drawing.ConsumerWrapper
import com.torvinix.domain.entity.rooms.detail.room3d.creation.CreatedPoint
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointIoCreation
import com.torvinix.domain.entity.rooms.detail.room3d.points.EditIoPointNews
import com.torvinix.domain.entity.rooms.detail.room3d.points.editIo.EditIoPointPartialState
import com.torvinix.domain.entity.rooms.detail.room3d.points.editIo.EditIoPointViewState
import com.torvinix.domain.event.PointCreatingChannel
import com.torvinix.domain.interactor.point.EditPointIoInteractor
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.mapNotNull
import com.torvinix.presentation.presention.base.BaseMviPresenter
import com.torvinix.presentation.system.message.SystemMessage

import io.reactivex.Observable
import io.reactivex.functions.BiFunction

import javax.inject.Inject

import timber.log.Timber

class EditPointIoPresenter @Inject constructor(
    private val interactor: EditPointIoInteractor,
    private val systemMessage: SystemMessage,
    @PointIoCacheQualifier val pointCache: ConsumerWrapper<PointIoCreation>,
    @EditIoPointNewsQualifier private val editPointNewsConsumer: ConsumerWrapper<EditIoPointNews>,
    private val creatingChannel: PointCreatingChannel,
    private val resourceManager: ResourceManager
) : BaseMviPresenter<EditPointIoView, EditIoPointViewState>() {

    override fun bindIntents() {
        // Shared so that the reducer and subscribeActions consume one upstream subscription,
        // instead of each subscribing to every intent and to interactor.initialLoad separately.
        val actions = getActions().share()
        // Scan emits the empty EditIoPointViewState first. distinctUntilChanged drops results
        // equal to the previous state; a Loading or Error action returns the same state object, so
        // it emits nothing.
        val states = actions
            .scan(EditIoPointViewState(), stateReducer)
            .distinctUntilChanged()
            .share()
        subscribeViewState(states, EditPointIoView::render)
        subscribeActions(actions)
        subscribeNews()
        movePointOnExplicationIfCoordinatesChanged(states)
    }

    private fun subscribeNews() {
        // Listens to viewStateObservable from the base presenter rather than the local states
        // stream.
        viewStateObservable
            .doOnNext(::publishNews)
            .subscribe()
            .bind()
    }

    /**
     * Does nothing while currentPoint is null, which is the case before PointLoaded, since edit
     * reductions only copy an existing point.
     */
    private fun publishNews(state: EditIoPointViewState) {
        state.currentPoint?.let {
            pointCache.accept(it)
            editPointNewsConsumer.accept(EditIoPointNews.PointChange(it))
        }
    }

    private fun movePointOnExplicationIfCoordinatesChanged(states: Observable<EditIoPointViewState>) {
        // Only points with createdOnDevice set are forwarded. Each point is reduced to a
        // CreatedPoint of x, y, z and uuid, and repeats of an equal CreatedPoint are skipped.
        states
            .mapNotNull { it.currentPoint }
            .filter { it.createdOnDevice }
            .map { CreatedPoint(it.x, it.y, it.z, it.uuid) }
            .distinctUntilChanged()
            .doOnNext { creatingChannel.updateCoordinates(it) }
            .subscribe()
            .bind()
    }

    private fun getActions(): Observable<EditIoPointPartialState> {
        // switchMap abandons a running initialLoad if the view emits initialLoad again.
        val initial = intent(EditPointIoView::initialLoad)
            .switchMap { interactor.initialLoad() }
        // Non-numeric or empty text becomes a null height rather than an error; for example, "12a"
        // yields Height(null).
        val heightAction = intent(EditPointIoView::heightChanges)
            .map { EditIoPointPartialState.Height(it.toIntOrNull()) }
        val x = intent(EditPointIoView::xChanges)
            .map { EditIoPointPartialState.CoordinateX(it) }
        val y = intent(EditPointIoView::yChanges)
            .map { EditIoPointPartialState.CoordinateY(it) }
        val comment = intent(EditPointIoView::commentChanges)
            .map { EditIoPointPartialState.Comment(it) }
        val type = intent(EditPointIoView::typeChanges)
            .map { EditIoPointPartialState.PointTypeChanged(it) }
        // Comes from the channel, not the view; only EXPLICATION maps to true.
        val screenType = creatingChannel.screenType
            .map { EditIoPointPartialState.ScreenType(it == PointCreatingChannel.ScreenType.EXPLICATION) }
        // The show-element stream is subscribed here as a side effect and is not part of the
        // returned merge. It reads the latest state, and with no current point it sends an empty
        // uuid.
        return Observable.merge(
            listOf(
                initial,
                heightAction,
                x,
                y,
                comment,
                type,
                screenType
            )
        ).also { out ->
            intent(EditPointIoView::showElement)
                .switchMapWithLastState { state, _ ->
                    interactor.sendShowElementTo3d(state.currentPoint?.uuid.orEmpty())
                }.subscribe()
                .bind()
        }
    }

    /**
     * Edits change only currentPoint, so initialPoint keeps the loaded value. While no point is
     * loaded, edits leave currentPoint null.
     */
    private val stateReducer = BiFunction<EditIoPointViewState, EditIoPointPartialState, EditIoPointViewState> { state, action ->
        when (action) {
            is EditIoPointPartialState.PointLoaded -> state.copy(initialPoint = action.point, currentPoint = action.point)
            is EditIoPointPartialState.PointTypesLoaded -> state.copy(types = action.types)
            is EditIoPointPartialState.Height -> state.copy(currentPoint = state.currentPoint?.copy(height = action.height))
            is EditIoPointPartialState.CoordinateX -> state.copy(currentPoint = state.currentPoint?.copy(x = action.x))
            is EditIoPointPartialState.CoordinateY -> state.copy(currentPoint = state.currentPoint?.copy(y = action.y))
            is EditIoPointPartialState.Comment -> state.copy(currentPoint = state.currentPoint?.copy(comment = action.comment))
            is EditIoPointPartialState.PointTypeChanged -> state.copy(currentPoint = state.currentPoint?.copy(pointType = action.type))
            is EditIoPointPartialState.ScreenType -> state.copy(isExplication = action.isExplication)
            is EditIoPointPartialState.Loading -> state
            is EditIoPointPartialState.Error -> state
        }
    }

    private fun subscribeActions(actions: Observable<EditIoPointPartialState>) {
        actions
            .subscribe {
                // Only side effects are handled here; every other action type falls through and is
                // ignored.
                when (it) {
                    is EditIoPointPartialState.Loading -> systemMessage.showProgress(it.loading)
                    is EditIoPointPartialState.Error -> {
                        // Shows a generic error string and logs the throwable; the state itself is
                        // unchanged.
                        systemMessage.send(resourceManager.getString(R.string.errorHappend))
                        Timber.e(it.t)
                    }
                }
            }
            .bind()
    }
}
