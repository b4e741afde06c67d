/*
 * Drives the room explication screen as an MVI loop. bindIntents merges view intents, interactor
 * streams and point-creating channel events into one shared stream of partial states. reduceState
 * folds that stream into the view state that the view renders, and subscribeActions runs
 * navigation, toasts and channel notifications from the same stream. The close button reads the
 * latest rendered state to choose between a toast, a dialog or exiting. Point-moving updates are
 * sampled on a timer rather than forwarded one by one.
 */
package com.torvinix.presentation.presention.rooms.explication

import com.jakewharton.rxrelay2.BehaviorRelay
import com.torvinix.data.system.ResourceManager
import com.torvinix.data.toothpick.qualifier.DrawingQualifier
import com.torvinix.domain.entity.rooms.detail.drawing.ExplicationParams
import com.torvinix.domain.entity.rooms.detail.drawing.RelayWrapper
import com.torvinix.domain.entity.rooms.detail.room3d.RoomExplicationPartialState
import com.torvinix.domain.entity.rooms.detail.room3d.RoomExplicationViewState
import com.torvinix.domain.entity.rooms.detail.room3d.points.explication.removeById
import com.torvinix.domain.event.PointCreatingChannel
import com.torvinix.domain.interactor.rooms.Room3dInteractor
import com.torvinix.domain.interactor.rooms.RoomExplicationInteractor
import com.torvinix.domain.system.SchedulersProvider
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.uiThrottleFirst
import com.torvinix.presentation.presention.base.BaseMviPresenter
import com.torvinix.presentation.system.message.SystemMessage
import com.torvinix.presentation.ui.Screens
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.withLatestFrom
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import timber.log.Timber
import ru.terrakok.cicerone.Router

/**
 * Besides the state loop, the presenter forwards explication params to drawingRelayWrapper, which
 * is selected by DrawingQualifier, whenever the view reports flowNotified.
 */
class RoomExplicationPresenter @Inject constructor(
    private val interactor: RoomExplicationInteractor,
    private val interactor3d: Room3dInteractor,
    private val router: Router,
    private val schedulers: SchedulersProvider,
    private val creatingChannel: PointCreatingChannel,
    @DrawingQualifier private val drawingRelayWrapper: RelayWrapper<ExplicationParams>,
    private val systemMessage: SystemMessage,
    private val resourceManager: ResourceManager
) : BaseMviPresenter<RoomExplicationView, RoomExplicationViewState>() {

    /**
     * Wraps reduceState in an Rx BiFunction so it can be passed straight to scan.
     */
    private val stateReducer = BiFunction { oldState: RoomExplicationViewState, partialState: RoomExplicationPartialState ->
        reduceState(oldState, partialState)
    }

    override fun bindIntents() {
        // Runs before any stream is built, so the channel is told the screen type before its
        // actions are subscribed.
        creatingChannel.setScreenType(PointCreatingChannel.ScreenType.EXPLICATION)

        val initialState = RoomExplicationViewState()
        // share() lets subscribeActions and scan use one subscription to the merged sources
        // instead of each starting its own, so interactor work such as getPoints is not repeated.
        // subscribeActions attaches first.
        val actions = getActions().share()
        subscribeActions(actions)
        val viewStateObservable =
            actions.scan(initialState, stateReducer).distinctUntilChanged()
        subscribeViewState(viewStateObservable, RoomExplicationView::render)
    }

    /**
     * Pure mapping from the old state and one partial state to the next state. Error,
     * NotifyFlowToOpenDraw and ShowToast leave the state unchanged because they matter only to
     * subscribeActions. JsonPathForCCE sets hasExplication only for a non-empty path but always
     * requests CCE initialisation. InitializedCCE clears the loaded points and makes
     * shouldResetPoints follow the loaded flag. PointDeleted both filters the list and records the
     * id.
     */
    private fun reduceState(
        oldState: RoomExplicationViewState,
        partialState: RoomExplicationPartialState
    ): RoomExplicationViewState = when (partialState) {
        is RoomExplicationPartialState.Loading -> oldState.copy(showLoading = partialState.isLoading)

        is RoomExplicationPartialState.Error -> oldState

        is RoomExplicationPartialState.JsonPathForCCE -> oldState.copy(
            pathToFileJson = partialState.absoluteFilePath,
            hasExplication = partialState.absoluteFilePath.isNotEmpty(),
            shouldInitializeCCE = true
        )

        is RoomExplicationPartialState.EditPoint -> oldState.copy(editingPoint = partialState.point)

        is RoomExplicationPartialState.MovePoint -> oldState.copy(movePoint = partialState.point)

        is RoomExplicationPartialState.InitializedCCE -> oldState.copy(
            shouldInitializeCCE = false,
            explicationLoaded = partialState.loaded,
            shouldResetPoints = partialState.loaded,
            shouldReload = false,
            pointsLoaded = false,
            pointsList = emptyList()
        )

        is RoomExplicationPartialState.PointsPlaced -> oldState.copy(shouldResetPoints = false, showLoading = false)

        is RoomExplicationPartialState.SelectPoint -> oldState.copy(selectedPointId = partialState.pointId)

        is RoomExplicationPartialState.Points -> oldState.copy(
            pointsList = partialState.fake,
            zoomRoomElementId = partialState.elementId,
            pointsLoaded = true,
            shouldResetPoints = true,
            showLoading = false
        )

        is RoomExplicationPartialState.PointDeleted -> oldState.copy(
            pointsList = oldState.pointsList.removeById(partialState.id),
            lastDeletedPointId = partialState.id
        )

        is RoomExplicationPartialState.SubTaskExecution -> oldState.copy(
            currentIssueName = partialState.name
        )

        is RoomExplicationPartialState.CreatePoint -> addingPointScreen(oldState, partialState.type)

        is RoomExplicationPartialState.NotifyFlowToOpenDraw -> oldState

        is RoomExplicationPartialState.PointSetToExplication -> oldState.copy(creatingMode = PointCreatingChannel.NewPoint.Close)

        is RoomExplicationPartialState.Close -> oldState.copy(showConfirmationDialog = false, shouldExit = true)

        is RoomExplicationPartialState.ShowDialog -> oldState.copy(showConfirmationDialog = partialState.show)

        is RoomExplicationPartialState.ShowElement -> oldState.copy(showElement = partialState.element)

        is RoomExplicationPartialState.MeasureChanges -> oldState.copy(measures = partialState.measures.toSet())

        is RoomExplicationPartialState.HasPoints -> oldState.copy(hasPoints = partialState.flag)

        is RoomExplicationPartialState.PointsReloaded -> oldState.copy(pointsList = partialState.points, shouldResetPoints = true)

        is RoomExplicationPartialState.HasUnsavedPreoChanges -> oldState.copy(
            hasUnsavedPreoChanges = partialState.flag,
            showClosePreoTaskDialog = false
        )

        is RoomExplicationPartialState.ShowPreoHasUnsavedChangesDialog -> oldState.copy(showClosePreoTaskDialog = partialState.show)

        is RoomExplicationPartialState.ShowToast -> oldState

        is RoomExplicationPartialState.ShowAllPoints -> oldState.copy(showAllPoints = partialState.flag)

        is RoomExplicationPartialState.ReloadOldPoints -> oldState.copy(shouldResetPoints = true, showLoading = true)
    }

    /**
     * Applies a new creating-mode event. Close, Saved and Reload set shouldReload, and only IO or
     * RO set inCreateMode. Saved also selects the saved point's uuid, while other types keep the
     * current selection. Any point being moved is cleared. Example: IO gives shouldReload false
     * and inCreateMode true.
     */
    private fun addingPointScreen(oldState: RoomExplicationViewState, type: PointCreatingChannel.NewPoint) = oldState.run {
        val reloadPoints = type is PointCreatingChannel.NewPoint.Close ||
                type is PointCreatingChannel.NewPoint.Saved ||
                type is PointCreatingChannel.NewPoint.Reload
        val selectedPointId = if (type is PointCreatingChannel.NewPoint.Saved) type.point.uuid else selectedPointId
        copy(
            creatingMode = type,
            shouldReload = reloadPoints,
            selectedPointId = selectedPointId,
            movePoint = null,
            inCreateMode = listOf(PointCreatingChannel.NewPoint.IO, PointCreatingChannel.NewPoint.RO).contains(type),
        )
    }


    /**
     * Builds every source of partial states. Some intents (pointChosen,
     * hasLinkForExplicationIntent, coordinate changes) are subscribed here directly and bound, so
     * they produce side effects rather than merged states.
     */
    private fun getActions(): Observable<RoomExplicationPartialState> {
        val creating: Observable<RoomExplicationPartialState> = creatingChannel.creatingActions()
            .map { RoomExplicationPartialState.CreatePoint(it).partial() }

        // switchMap drops an unfinished point load when a newer loadPoints intent arrives.
        val points = intent(RoomExplicationView::loadPoints)
            .switchMap { interactor.getPoints(it) }
        val initActions = intent(RoomExplicationView::initIntent)
            .switchMap {
                // The file-path stream and the execution-name stream run side by side and both
                // feed the state.
                interactor.explicationFilePath().mergeWith(interactor3d.loadExecutionNameExplication())
            }

        val deleteAction: Observable<RoomExplicationPartialState> = creatingChannel.pointDeletions()
            .map { RoomExplicationPartialState.PointDeleted(it).partial() }

        val closeIntent = intent(RoomExplicationView::closeIntent)
        val viewStateObservable = getViewStateObservable()
        // Checks are ordered, and the first match wins: an editing point, then unsaved measures,
        // then create mode, then unsaved preo changes (dialog), then an active issue (confirmation
        // dialog), otherwise Close. Example: with non-empty measures and hasUnsavedPreoChanges
        // true, only the measures toast is shown. withLatestFrom ignores close taps that arrive
        // before the view state has emitted.
        val closeButtonActions = closeIntent
            .withLatestFrom(viewStateObservable) { _, state ->
                when {
                    state.editingPoint != null -> RoomExplicationPartialState.ShowToast(resourceManager.getString(R.string.toastSomePointInEditMode))
                    state.measures.isNotEmpty() -> RoomExplicationPartialState.ShowToast(resourceManager.getString(R.string.has_unsaved_measures_toast))
                    state.inCreateMode || state.inCreationMode -> RoomExplicationPartialState.ShowToast(resourceManager.getString(R.string.toastPointCreateMode))
                    state.hasUnsavedPreoChanges -> RoomExplicationPartialState.ShowPreoHasUnsavedChangesDialog(true)
                    state.currentIssueName != null -> RoomExplicationPartialState.ShowDialog(true)
                    else -> RoomExplicationPartialState.Close
                }
            }
        // The lambda reads pointsList from the latest state. Each group whose realList holds a
        // point with the reloaded uuid is changed in place, and the same group objects are
        // returned in a PointsReloaded state.
        val reloadPointsAction = interactor3d.reloadedPoint()
            .switchMapWithLastState { newPoint ->
                val newList = pointsList.map { p ->
                    val old = p.realList.find { it.uuid == newPoint.uuid }
                    if (old != null) {
                        // Removing and then appending moves the replaced point to the end of
                        // realList. Groups without a match are returned untouched.
                        p.realList.removeIf { it.uuid == newPoint.uuid }
                        p.realList.add(newPoint)
                    }
                    p
                }
                Observable.just(RoomExplicationPartialState.PointsReloaded(newList).partial())
            }
        val pointsSizeChangedIntent = intent(RoomExplicationView::pointsSizeChangedIntent)
            .map { RoomExplicationPartialState.ReloadOldPoints.partial() }
        val closeConfirmationActions = intent(RoomExplicationView::closeConfirmation)
            .map {
                // A confirmed dialog closes the screen, and a declined one only hides the dialog.
                if (it) RoomExplicationPartialState.Close
                else RoomExplicationPartialState.ShowDialog(false)
            }
        val notifyFlowToOpen = intent(RoomExplicationView::flowNotified)
            .map { RoomExplicationPartialState.NotifyFlowToOpenDraw(it) }
        val initCEEIntent = intent(RoomExplicationView::showProgressInit3d)
            .map { RoomExplicationPartialState.InitializedCCE(!it).partial() }
        val pointsPlacedIntent = intent(RoomExplicationView::pointsPlaced)
            .map { RoomExplicationPartialState.PointsPlaced.partial() }

        val selectPointIntent = interactor3d.selectPointActionExplication()
        val editPointIntent = interactor3d.editPointActionExplication()
        val measureChangesIntent = interactor3d.measureChangesActionExplication()
        val hasUnsavedPreoChangesAction = interactor3d.hasUnsavedPreoChangesExplication()
        // true hands closing over to the interactor, which also changes the preo task status.
        // false only hides the unsaved-changes dialog.
        val closeAndChangePreoStatusIntent = intent(RoomExplicationView::closeAndChangePreoStatusIntent)
            .flatMap {
                if (it) interactor3d.closePreoTaskAndCloseScreenExplication()
                else Observable.just(RoomExplicationPartialState.ShowPreoHasUnsavedChangesDialog(false))
            }
        // Selection is passed straight to the interactor. Any resulting state comes back through
        // selectPointActionExplication.
        intent(RoomExplicationView::pointChosen)
            .subscribe { interactor3d.selectPoint(it) }.bind()

        intent(RoomExplicationView::hasLinkForExplicationIntent)
            .subscribe { creatingChannel.setLinkForExplication(it) }.bind()

        val pointCoordinatesIntent = intent(RoomExplicationView::newPointCoordinates)
            .map { RoomExplicationPartialState.PointSetToExplication(it).partial() }
        // The relay keeps only the latest MovePoint state and starts empty, so no moving state is
        // emitted before the first coordinate change.
        val movingIntent = BehaviorRelay.create<RoomExplicationPartialState>()
        // distinctUntilChanged here drops repeated identical coordinates before they reach the
        // relay.
        creatingChannel.getCoordinatesChanges()
            .distinctUntilChanged()
            .map { RoomExplicationPartialState.MovePoint(it).partial() }
            .subscribe { movingIntent.accept(it) }.bind()
        // Sample the latest moving state every 300 ms
        val moving = Observable.interval(300, TimeUnit.MILLISECONDS)
            .switchMap { movingIntent.hide().take(1) }
            .distinctUntilChanged()
            .observeOn(schedulers.ui())

        val showElementActions = interactor3d.getShowElementNotificationsExplication()
        val hasPointIntent = interactor.hasPoints()
        val showAllPoints = interactor.showAllOrIssuePoints()

        // Every source runs at once. The order in this list sets no priority between them.
        return Observable.merge(
            listOf(
                initActions,
                initCEEIntent,
                editPointIntent,
                measureChangesIntent,
                moving,
                deleteAction,
                selectPointIntent,
                points,
                closeButtonActions,
                closeConfirmationActions,
                creating,
                pointCoordinatesIntent,
                pointsPlacedIntent,
                notifyFlowToOpen,
                showElementActions,
                reloadPointsAction,
                hasUnsavedPreoChangesAction,
                closeAndChangePreoStatusIntent,
                hasPointIntent,
                showAllPoints,
                pointsSizeChangedIntent,
            )
        )
    }

    /**
     * Side effects for the shared action stream. Partial states not listed in the when are handled
     * by the reducer only.
     */
    private fun subscribeActions(actions: Observable<RoomExplicationPartialState>) {
        actions.subscribe {
            when (it) {

                is RoomExplicationPartialState.EditPoint -> {
                    // A null point exits the current screen. An IO point opens the IO edit flow
                    // with its id, and any other point opens the RO edit screen.
                    it.point?.let { p ->
                        if (p.isIo) router.navigateTo(Screens.EditPointFlowScreenIoFlow(p.id))
                        else router.navigateTo(Screens.EditPointScreenRo)
                    } ?: router.exit()
                }

                is RoomExplicationPartialState.CreatePoint -> {
                    // Close, Saved and CloseWithNoChanges all exit the router. Reload navigates
                    // nowhere, and the reducer alone handles it by setting shouldReload.
                    when (it.type) {
                        PointCreatingChannel.NewPoint.Close -> router.exit()
                        PointCreatingChannel.NewPoint.IO -> router.navigateTo(Screens.CreatePointIOScreen)
                        PointCreatingChannel.NewPoint.RO -> router.navigateTo(Screens.CreatePointROScreen)
                        PointCreatingChannel.NewPoint.Reload -> {}
                        is PointCreatingChannel.NewPoint.Saved -> router.exit()
                        PointCreatingChannel.NewPoint.CloseWithNoChanges -> router.exit()
                    }
                }
                is RoomExplicationPartialState.Error -> Timber.e(it.error)
                is RoomExplicationPartialState.JsonPathForCCE -> {
                    // Uses the same non-empty check that the reducer uses for hasExplication, so
                    // the channel is notified only when an explication file exists.
                    if (it.absoluteFilePath.isNotEmpty()) {
                        creatingChannel.notifyHasGraphics()
                    }
                }
                is RoomExplicationPartialState.PointSetToExplication -> creatingChannel.updateCoordinates(it.point)

                is RoomExplicationPartialState.NotifyFlowToOpenDraw -> drawingRelayWrapper.wrappedRelay.accept(it.explicationParams)

                is RoomExplicationPartialState.ShowToast -> {
                    systemMessage.send(it.toastMsg)
                }

            }
        }.bind()
        // Both warning toasts go through uiThrottleFirst(1000), so a burst of repeated intents
        // yields one message per window instead of one per tap.
        intent(RoomExplicationView::toastCannotPickIntent).uiThrottleFirst(1000).subscribe {
            systemMessage.send(resourceManager.getString(R.string.toastSomePointSelected))
        }.bind()
        intent(RoomExplicationView::pointSizePanelOpenedIntent).uiThrottleFirst(1000).subscribe {
            systemMessage.send(resourceManager.getString(R.string.toastPointsMinMaxSize))
        }.bind()
    }
}
