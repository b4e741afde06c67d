/*
 * Turns view intents and interactor streams for the 3D room screen into partial states and merges
 * them into one shared stream. That stream goes two ways: a reducer folds it into the
 * Room3dViewState that the view renders, and a side-effect subscriber handles navigation, error
 * logging and toasts. Close requests read the latest state to choose between a warning toast, a
 * confirmation dialog or closing. A reloaded point is patched into each fake point's list before
 * it reaches the reducer.
 */
package com.torvinix.presentation.presention.roomReview

import com.torvinix.data.system.ResourceManager
import com.torvinix.domain.entity.rooms.detail.room3d.Room3dPartialState
import com.torvinix.domain.entity.rooms.detail.room3d.Room3dPartialState.Close
import com.torvinix.domain.entity.rooms.detail.room3d.Room3dPartialState.EditPoint
import com.torvinix.domain.entity.rooms.detail.room3d.Room3dPartialState.HasUnsavedPreoChanges
import com.torvinix.domain.entity.rooms.detail.room3d.Room3dPartialState.JsonPathForCCE
import com.torvinix.domain.entity.rooms.detail.room3d.Room3dPartialState.MeasureChanges
import com.torvinix.domain.entity.rooms.detail.room3d.Room3dPartialState.PickFakePoint
import com.torvinix.domain.entity.rooms.detail.room3d.Room3dPartialState.PointsReloaded
import com.torvinix.domain.entity.rooms.detail.room3d.Room3dPartialState.PointsSet
import com.torvinix.domain.entity.rooms.detail.room3d.Room3dPartialState.ProgressInitCCE
import com.torvinix.domain.entity.rooms.detail.room3d.Room3dPartialState.ReloadOldPoints
import com.torvinix.domain.entity.rooms.detail.room3d.Room3dPartialState.ShowElement
import com.torvinix.domain.entity.rooms.detail.room3d.Room3dPartialState.ShowPreoHasUnsavedChangesDialog
import com.torvinix.domain.entity.rooms.detail.room3d.Room3dPartialState.ShowToast
import com.torvinix.domain.entity.rooms.detail.room3d.Room3dViewState
import com.torvinix.domain.event.PointCreatingChannel
import com.torvinix.domain.interactor.rooms.Room3dInteractor
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.uiThrottleFirst
import com.torvinix.presentation.presention.base.BaseMviPresenter
import com.torvinix.presentation.system.message.SystemMessage
import com.torvinix.presentation.ui.Screens
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import javax.inject.Inject
import ru.terrakok.cicerone.Router
import timber.log.Timber

/**
 * The router is used only for navigation and exit. SystemMessage shows the toasts, with text taken
 * from resourceManager. The interactor supplies most of the streams and receives point selections.
 */
class Room3dPresenter @Inject constructor(
    private val interactor: Room3dInteractor,
    private val router: Router,
    private val creatingChannel: PointCreatingChannel,
    private val systemMessage: SystemMessage,
    private val resourceManager: ResourceManager
) : BaseMviPresenter<Room3dView, Room3dViewState>() {

    override fun bindIntents() {
        // The channel is switched to the three-dimensional screen type before any intent or
        // interactor stream is subscribed.
        creatingChannel.setScreenType(PointCreatingChannel.ScreenType.THREE_DIMENSIONS)
        val initialState = Room3dViewState()

        // share() gives the side-effect subscriber and the scan below one upstream subscription.
        // Without it, every intent and interactor stream would be subscribed twice and each
        // interactor call would run twice.
        val stateObservable = getActions().share()
        subscribeActions(actions = stateObservable)
        // scan starts from a default Room3dViewState. distinctUntilChanged stops a render when the
        // reducer returns an equal state, as it does for Error and ShowToast.
        subscribeViewState(
            stateObservable.scan(initialState, stateReducer).distinctUntilChanged(),
            Room3dView::render
        )
    }

    /**
     * Builds every source of partial states and merges them in getActions. Merge order has no
     * priority: items come out as each source emits.
     */
    private fun getActions(): Observable<Room3dPartialState> {
        val loadPoints = intent(Room3dView::loadPoints)
            .switchMap {
                interactor.getPoints(it)
            }

        // The JSON path lookup and the execution-name load run at the same time, and the emissions
        // of both reach the reducer.
        val initActions = intent(Room3dView::initIntent).switchMap {
            interactor.findPathJsonFileForCurrentRoom3D()
                .mergeWith(interactor.loadExecutionName3D())
        }

        // Replaces the stored copy of the reloaded point inside every fake point that contains it
        val reloadPointAction = interactor.reloadedPoint()
            .switchMapWithLastState { newPoint ->
                val newList = pointsList.map { fakePoint ->
                    if (fakePoint.realList.any { point -> point.uuid == newPoint.uuid }) {
                        // Removing and then adding puts the new copy at the end of realList. The
                        // fake point is changed in place, and that same object is returned into
                        // newList.
                        fakePoint.realList.removeIf { point -> point.uuid == newPoint.uuid }
                        fakePoint.realList.add(newPoint)
                    }
                    fakePoint
                }
                // The reducer sets pointsList and shouldResetPoints = true from this state, so the
                // view applies the patched list again.
                Observable.just(Room3dPartialState.PointsReloaded(newList).partial())
            }

        val reloadPoints = intent(Room3dView::pointsSizeChangedIntent)
            .map { ReloadOldPoints.partial() }

        val initCEEIntent = intent(Room3dView::showProgressWhenCEEParseJsonFile).map {
            Room3dPartialState.ProgressInitCCE(it).partial()
        }

        val selectPoints = interactor.selectPointAction3d()
        val editPoint = interactor.editPointAction3d()
        val changeMeasuresActions = interactor.measureChangesAction3d()

        // Each close intent is turned into the latest state and checked in order; the first match
        // wins. A state with both an editing point and unsaved measures gives only the edit-mode
        // toast. The issue dialog shows only when no point is being edited and no measures are
        // pending.
        val close = intent(Room3dView::closeIntent)
            .switchMap { lastState }
            .map {
                when {
                    it.editingPoint != null -> ShowToast(resourceManager.getString(R.string.toastSomePointInEditMode))
                    it.measures.isNotEmpty() -> ShowToast(resourceManager.getString(R.string.has_unsaved_measures_toast))
                    it.subTaskName != null -> Room3dPartialState.ShowIssueExecutingDialog(true)
                    it.hasUnsavedPreoChanges -> Room3dPartialState.ShowPreoHasUnsavedChangesDialog(true)
                    else -> Close
                }
            }

        val hasUnsavedPreoChanges = interactor.hasUnsavedPreoChanges()

        val preoCloseConfirmation = intent(Room3dView::closeAndChangePreoStatusIntent)
            .flatMap {
                // True hands closing over to the interactor, and its emissions join the stream.
                // False only hides the unsaved-PREO dialog through the reducer.
                if (it) {
                    interactor.closePreoTaskAndCloseScreen()
                } else {
                    Observable.just(Room3dPartialState.ShowPreoHasUnsavedChangesDialog(false))
                }
            }

        val closeConfirmation = intent(Room3dView::closeConfirmation).map {
            // Confirming the issue-executing dialog closes the screen. Declining hides the dialog
            // again.
            if (it) Close else Room3dPartialState.ShowIssueExecutingDialog(false)
        }

        val pickFakePoint = intent(Room3dView::pickFakePoint)
            .map { Room3dPartialState.PickFakePoint(it) }

        // This intent is not part of the merged stream. It yields no partial state of its own and
        // only passes the chosen value to the interactor.
        intent(Room3dView::pointChosen)
            .subscribe { interactor.selectPoint(it) }
            .bind()

        val pointsSet = intent(Room3dView::pointsSet).map { PointsSet.partial() }

        val hasPointsIntent = interactor.hasPoints()

        val showElementActions = interactor.getShowElementNotifications3d()
        val showAllPointsActions = interactor.showAllOrIssuePoints()

        // Every state that reaches the reducer or the side-effect subscriber must come from one of
        // these sources.
        return Observable.merge(
            listOf(
                initActions,
                initCEEIntent,
                editPoint,
                changeMeasuresActions,
                selectPoints,
                loadPoints,
                close,
                closeConfirmation,
                showElementActions,
                reloadPointAction,
                pointsSet,
                pickFakePoint,
                hasUnsavedPreoChanges,
                preoCloseConfirmation,
                hasPointsIntent,
                showAllPointsActions,
                reloadPoints
            )
        )
    }

    private fun subscribeActions(actions: Observable<Room3dPartialState>) {
        // Runs side effects on the same shared stream that the reducer consumes. EditPoint with a
        // null point exits the screen. An IO point opens its flow screen by id, and any other
        // point opens the RO edit screen.
        actions.subscribe {
            when (it) {
                is EditPoint -> {
                    val point = it.point
                    if (point == null) {
                        router.exit()
                    } else {
                        if (point.isIo) {
                            router.navigateTo(Screens.EditPointFlowScreenIoFlow(point.id))
                        } else {
                            router.navigateTo(Screens.EditPointScreenRo)
                        }
                    }
                }
                is Room3dPartialState.Error -> {
                    // Errors are only logged here; the reducer keeps the old state for them.
                    Timber.e(it.error)
                }
                is Room3dPartialState.ShowToast -> {
                    systemMessage.send(it.toastMsg)
                }
                else -> { /* do nothing */
                }
            }
        }.bind()

        // Each toast intent gets its own subscription, passed through uiThrottleFirst with 1000L.
        intent(Room3dView::toastCannotPickIntent).uiThrottleFirst(1000L)
            .subscribe {
                systemMessage.send(resourceManager.getString(R.string.toastSomePointSelected))
            }
            .bind()

        intent(Room3dView::pointSizePanelOpenedIntent).uiThrottleFirst(1000L)
            .subscribe {
                systemMessage.send(resourceManager.getString(R.string.toastPointsMinMaxSize))
            }
            .bind()
    }

    /**
     * Each partial state changes only the fields it names and copies the rest. Points and
     * PointsReloaded both replace pointsList and set shouldResetPoints. Close clears both dialog
     * flags and sets closed. A HasUnsavedPreoChanges update also hides the PREO dialog.
     * JsonPathForCCE sets has3d only for a non-empty path, so "" gives has3d = false while initCEE
     * still becomes true. ProgressInitCCE ends that init, marks the 3D model loaded and empties
     * pointsList.
     */
    private val stateReducer = BiFunction { oldState: Room3dViewState, it: Room3dPartialState ->
        when (it) {
            is Room3dPartialState.HasPoints -> oldState.copy(hasPoints = it.flag)

            // shouldResetPoints stays true until PointsSet clears it, after the view reports that
            // the points have been applied.
            Room3dPartialState.ReloadOldPoints -> oldState.copy(shouldResetPoints = true, showLoading = true)

            is Room3dPartialState.Loading -> oldState.copy(showLoading = it.isLoading)

            is Room3dPartialState.Points -> oldState.copy(
                pointsList = it.list,
                shouldResetPoints = true,
                showLoading = false
            )

            is Room3dPartialState.Error -> oldState

            is Close -> oldState.copy(
                showConfirmationDialog = false,
                closed = true,
                showClosePreoTaskDialog = false
            )

            is ShowElement -> oldState.copy(showElement = it.element)

            is Room3dPartialState.SelectPoint -> oldState.copy(selectedPointId = it.pointId)

            is Room3dPartialState.EditPoint -> oldState.copy(editingPoint = it.point)

            is Room3dPartialState.SubTaskName -> oldState.copy(subTaskName = it.name)

            is Room3dPartialState.ShowIssueExecutingDialog -> oldState.copy(showConfirmationDialog = it.show)

            is PointsReloaded -> oldState.copy(pointsList = it.points, shouldResetPoints = true)

            is ShowToast -> oldState

            is PickFakePoint -> oldState.copy(selectedFakePoint = it.fakePoint)

            is MeasureChanges -> oldState.copy(measures = it.measures.toSet())

            is HasUnsavedPreoChanges -> oldState.copy(
                hasUnsavedPreoChanges = it.flag,
                showClosePreoTaskDialog = false
            )

            is ShowPreoHasUnsavedChangesDialog -> oldState.copy(
                showClosePreoTaskDialog = it.show
            )

            is JsonPathForCCE -> oldState.copy(
                pathToFileJson = it.absoluteFilePath,
                has3d = it.absoluteFilePath.isNotEmpty(),
                initCEE = true
            )

            is ProgressInitCCE -> oldState.copy(
                initCEE = false,
                loaded3d = true,
                pointsList = listOf()
            )

            // Clearing both flags here closes the cycle started by ReloadOldPoints or Points, once
            // the view reports that the points have been set.
            Room3dPartialState.PointsSet -> oldState.copy(
                shouldResetPoints = false,
                showLoading = false
            )
        }
    }
}
