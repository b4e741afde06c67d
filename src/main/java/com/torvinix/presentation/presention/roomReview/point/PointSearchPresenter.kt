/*
 * Implements the MVI presenter for the room point search screen. It merges view intents,
 * interactor streams and point-creation channel events into one shared stream of partial states.
 * That stream is consumed twice: once for one-off toasts and progress, and once by a reducer
 * folded into the view state that the view renders. Many intents read the latest view state
 * through withLatestFrom or lastState. Unsaved measures in that state block editing, creating,
 * deleting and toggling the show-all mode, and the user gets a toast instead.
 */
package com.torvinix.presentation.presention.roomReview.point

import com.torvinix.data.service.preview.provider.IssueExecutionProvider
import com.torvinix.data.system.ResourceManager
import com.torvinix.data.toothpick.qualifier.DefaultFaultChanged
import com.torvinix.data.toothpick.qualifier.RoomInfoQualifier
import com.torvinix.domain.entity.rooms.detail.drawing.ObservableWrapper
import com.torvinix.domain.entity.rooms.detail.room3d.creation.DidShowNoLinkDialogProvider
import com.torvinix.domain.entity.rooms.detail.room3d.points.EditablePoint
import com.torvinix.domain.entity.rooms.detail.room3d.points.search.SearchPointPartialState
import com.torvinix.domain.entity.rooms.detail.room3d.points.search.SearchPointViewState
import com.torvinix.domain.entity.rooms.list.RoomInfo
import com.torvinix.domain.event.PointCreatingChannel
import com.torvinix.domain.interactor.point.PointSearchInteractor
import com.torvinix.domain.system.SchedulersProvider
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.toDoubleOrNull
import com.torvinix.presentation.presention.base.BaseMviPresenter
import com.torvinix.presentation.system.message.SystemMessage

import io.reactivex.Observable
import io.reactivex.functions.BiFunction

import javax.inject.Inject

/**
 * Receives the room via the RoomInfoQualifier binding and fault-change notifications via the
 * DefaultFaultChanged binding. Every Rx subscription it opens is passed to bind.
 */
class PointSearchPresenter @Inject constructor(
        private val interactor: PointSearchInteractor,
        private val issueExecutionProvider: IssueExecutionProvider,
        private val resourceManager: ResourceManager,
        private val creatingChannel: PointCreatingChannel,
        @RoomInfoQualifier private val room: RoomInfo,
        private val didShowNoLinkDialogProvider: DidShowNoLinkDialogProvider,
        private val systemMessage: SystemMessage,
        private val schedulers: SchedulersProvider,
        @DefaultFaultChanged private val defaultFaultChangedNotifier: ObservableWrapper<Unit>
) : BaseMviPresenter<PointSearchView, SearchPointViewState>() {
    override fun bindIntents() {
        // Sharing makes subscribeActions and scan use one upstream subscription. Without it, every
        // interactor call inside getActions, such as getPoints, would run once for each
        // subscriber.
        val actions = getActions().share()
        subscribeActions(actions)
        // Only the room number is set here, so every other field starts at its default until a
        // partial state arrives.
        val initialState =
                SearchPointViewState(
                        roomNumber = room.number
                )
        // scan emits initialState first and then one state per action. distinctUntilChanged
        // compares states by equality, so branches that return oldState, such as Loading and
        // HasMeasures, trigger no render.
        val states = actions.scan(initialState, stateReducer).distinctUntilChanged()

        subscribeViewState(states, PointSearchView::render)
    }

    private fun subscribeActions(actions: Observable<SearchPointPartialState>) {
        // Handles only the side effects of partial states: toasts and the progress indicator.
        // Partial states not listed in this when are ignored here.
        bind(
                actions.subscribe { action ->
                    when (action) {
                        is SearchPointPartialState.ShowAllPoints -> {
                            val text = StringBuilder()
                            // When the flag is false, the issue text gets an extra line if
                            // issueExecutionProvider holds nothing. The message then reads issue
                            // text, a period, a newline, then the not-selected text.
                            if (action.flag) {
                                val showPoints = resourceManager.getString(R.string.shown_all_points_text)
                                text.append(showPoints)
                            } else {
                                text.append(resourceManager.getString(R.string.shown_issue_points_text))
                                if (issueExecutionProvider.getValue().isEmpty()) {
                                    text.append(".\n${
                                        resourceManager.getString(R.string.issue_not_selected_text)
                                    }")
                                }
                            }
                            systemMessage.send(text.toString())
                        }
                        is SearchPointPartialState.Loading -> {
                            // Progress is driven only from here, because the reducer leaves the
                            // state unchanged for Loading.
                            systemMessage.showProgress(action.isLoading)
                        }
                        SearchPointPartialState.HasMeasures -> {
                            systemMessage.send(resourceManager.getString(R.string.has_unsaved_measures_toast))
                        }
                    }
                }
        )
    }

    /**
     * Almost every branch resets hasMeasureChanges to false, so it is true only on the state right
     * after a MeasureEdit. Most branches also reset clearMeasures.
     */
    private val stateReducer = BiFunction { oldState: SearchPointViewState, action: SearchPointPartialState ->
        when (action) {
            is SearchPointPartialState.Loading -> {
                oldState
            }
            is SearchPointPartialState.PointsLoaded -> {
                // The current query and then the screen-type filter are applied to freshly loaded
                // points, so a reload keeps the search in effect. For example, with query "a1",
                // only points whose display name contains "A1" in any case remain.
                oldState.copy(
                        points = filterCreatedForScreenType(filterByQuery(action.points, oldState.query), oldState.screenType),
                        showAllPoints = action.all,
                        userExecutePreoTask = action.isPreo,
                        isRO = action.isRO,
                        hasMeasureChanges = false
                )
            }
            is SearchPointPartialState.PointsFiltered -> {
                // The points were already filtered by query in getActions, so only the screen-type
                // filter is applied here.
                oldState.copy(
                        points = filterCreatedForScreenType(action.points, oldState.screenType),
                        query = action.query,
                        hasMeasureChanges = false,
                        clearMeasures = false
                )
            }
            is SearchPointPartialState.PointSelected -> {
                oldState.copy(
                        selectedPointId = action.pointId,
                        hasMeasureChanges = false,
                        clearMeasures = false
                )
            }
            is SearchPointPartialState.PointAddingPermission -> {
                oldState.copy(
                        addPointPermission = action.permission,
                        hasMeasureChanges = false,
                        clearMeasures = false
                )
            }
            is SearchPointPartialState.GraphicsLoaded -> {
                oldState.copy(
                        hasGraphics = action.loaded,
                        hasMeasureChanges = false,
                        clearMeasures = false
                )
            }
            is SearchPointPartialState.ScreenType -> {
                oldState.copy(
                        screenType = action.type,
                        hasMeasureChanges = false,
                        clearMeasures = false
                )
            }
            is SearchPointPartialState.PointDeleted -> {
                // Kotlin's List minus removes the first element equal to action.point, so removal
                // depends on the equality of EditablePoint.
                oldState.copy(
                        points = oldState.points - action.point,
                        hasMeasureChanges = false,
                        clearMeasures = false
                )
            }
            is SearchPointPartialState.ShowAllPoints -> {
                oldState.copy(
                        showAllPoints = action.flag,
                        hasMeasureChanges = false,
                        clearMeasures = false
                )
            }
            is SearchPointPartialState.HasLinkForExplication -> {
                oldState.copy(
                        shouldShowNoLinkDialog = action.has,
                        hasMeasureChanges = false,
                        clearMeasures = false
                )
            }
            is SearchPointPartialState.MeasureEdit -> {
                // Editing a measure clears the selection with an empty id and replaces the whole
                // measure map with the new one.
                oldState.copy(
                        selectedPointId = "",
                        measures = action.measureList,
                        hasMeasureChanges = true,
                        clearMeasures = false
                )
            }
            // Cancelling and saving both empty the measure map, which unblocks the actions guarded
            // by unsaved measures. clearMeasures is left as it was.
            SearchPointPartialState.CancelMeasures,
            SearchPointPartialState.MeasuresSaved -> {
                oldState.copy(
                        measures = hashMapOf(),
                        hasMeasureChanges = false
                )
            }
            SearchPointPartialState.HasMeasures -> {
                oldState
            }
        }
    }

    /**
     * Some intents are subscribed here purely for side effects: edit, select, create and
     * show/hide. The rest become partial-state streams, which are merged and delivered on the UI
     * scheduler.
     */
    private fun getActions(): Observable<SearchPointPartialState> {
        // Editing a point is refused with a toast while any measure is pending in the latest
        // state.
        bind(
                intent(PointSearchView::editPointIntent)
                        .withLatestFrom(viewStateObservable, BiFunction { point: EditablePoint, state: SearchPointViewState ->
                            point to state.measures.isNotEmpty()
                        })
                        .subscribe { (point, hasMeasures) ->
                            if (hasMeasures) {
                                systemMessage.send(resourceManager.getString(R.string.has_unsaved_measures_toast))
                            } else {
                                interactor.editPoint(point)
                            }
                        }
        )
        // Each fault-change notification starts a new getPoints load. With flatMap, overlapping
        // loads all deliver their results.
        val pointsReloadedAction: Observable<SearchPointPartialState> =
                defaultFaultChangedNotifier
                        .toObservable()
                        .flatMap { interactor.getPoints() }

        bind(
                intent(PointSearchView::selectPointIntent)
                        .subscribe { interactor.selectPoint(it) }
        )
        // The combiner runs the side effects and subscribe only drives the stream. Show-all is
        // toggled only when it is off. The dialog is then marked as shown and the link flag is set
        // before creating mode starts.
        bind(
                intent(PointSearchView::createPointIntent)
                        .withLatestFrom(viewStateObservable) { point: PointCreatingChannel.NewPoint, state ->
                            when {
                                state.measures.isNotEmpty() -> {
                                    systemMessage.send(resourceManager.getString(R.string.has_unsaved_measures_toast))
                                }
                                else -> {
                                    if (!state.showAllPoints) {
                                        interactor.checkOrUncheckShowAllPoints()
                                    }
                                    didShowNoLinkDialogProvider.didShow = true
                                    creatingChannel.setLinkForExplication(true)
                                    creatingChannel.setCreatingMode(point)
                                }
                            }
                        }
                        .subscribe()
        )

        val editorActions = intent(PointSearchView::editMeasureIntent)
                .withLatestFrom(viewStateObservable) { newMeasure: Pair<String, String>, state: SearchPointViewState ->
                    val value = newMeasure.second.toDoubleOrNull()
                    val newMap = HashMap(state.measures)
                            .apply {
                                if (value != null) {
                                    this[newMeasure.first] = newMeasure.second
                                } else {
                                    this.remove(newMeasure.first)
                                }
                            }

                    // This is called inside the combiner, so the interactor learns the set of
                    // edited keys before the reducer sees MeasureEdit.
                    interactor.measureChanges(newMap.keys)
                    SearchPointPartialState.MeasureEdit(newMap)
                }

        // Cancelling reports an empty set of changed keys before the state clears the measures.
        val cancelMeasures = intent(PointSearchView::cancelMeasuresIntent)
                .doOnNext { interactor.measureChanges(setOf()) }
                .map { SearchPointPartialState.CancelMeasures }

        // Each save uses the points and measures of the latest state and emits Loading(true)
        // first. switchMap drops a save that is still running when a new save intent arrives.
        val editedMeasures = intent(PointSearchView::saveMeasuresIntent)
                .withLatestFrom(viewStateObservable) { _: Unit, state: SearchPointViewState ->
                    interactor.saveMeasures(state.points, state.measures)
                }
                .switchMap { it.startWith(SearchPointPartialState.Loading(true)) }

        val screenTypeChanged = creatingChannel.screenType.map { SearchPointPartialState.ScreenType(it) }
        // A link is treated as present once the no-link dialog has already been shown
        val hasLinkForExplication = creatingChannel.hasLinkForExplication()
                .map { didShowNoLinkDialogProvider.didShow || it }
                .map { SearchPointPartialState.HasLinkForExplication(it) }
        // measures comes from the last state handed to the lambda. A successful delete is
        // forwarded by id to the creating channel. While measures are pending, a toast is sent and
        // nothing is emitted.
        val pointDeleted = intent(PointSearchView::deleteIntent)
                .switchMapWithLastState { point: EditablePoint ->
                    if (measures.isEmpty()) {
                        interactor.deletePoint(point)
                                .doOnNext { creatingChannel.deletePoint(it.point.id) }
                    } else {
                        systemMessage.send(resourceManager.getString(R.string.has_unsaved_measures_toast))
                        Observable.empty()
                    }
                }

        val hasGraphics = creatingChannel.hasGraphics().map { SearchPointPartialState.GraphicsLoaded(it) }
        // After a new point is saved, it becomes the selected point by its uuid.
        val newPointCreated = creatingChannel.creatingActions()
                .ofType(PointCreatingChannel.NewPoint.Saved::class.java)
                .map { SearchPointPartialState.PointSelected(it.point.uuid) }
        // Every resume reloads the points. The stream is shared because it feeds both the merged
        // actions and lastReceivedPointsAction.
        val initialLoading = intent(PointSearchView::resumeIntent)
                .flatMap { interactor.getPoints() }
                .share()

        // Toggling is ignored entirely while userExecutePreoTask is true. Otherwise the feedback
        // runs first, and the toggle happens only when no measures are pending.
        bind(
                intent(PointSearchView::showOrHideIntent)
                        .switchMap { lastState }
                        .filter { !it.userExecutePreoTask }
                        .doOnNext { showTaskPointsChanged() }
                        .subscribe { state ->
                            if (state.measures.isEmpty()) {
                                interactor.checkOrUncheckShowAllPoints()
                            }
                        }
        )
        // Shared so that the merged actions and lastReceivedPointsAction use one subscription to
        // the interactor.
        val showAllPointsAction = interactor.showAllPointsAction().share()

        // Holds the latest unfiltered point list from either source. Each query therefore filters
        // the full list rather than the previous search result.
        val lastReceivedPointsAction =
                initialLoading.mergeWith(showAllPointsAction)
                        .ofType(SearchPointPartialState.PointsLoaded::class.java)

        // withLatestFrom drops search queries that arrive before the first PointsLoaded.
        val filtered = intent(PointSearchView::searchIntent)
                .withLatestFrom(lastReceivedPointsAction, BiFunction { query: String, action: SearchPointPartialState.PointsLoaded ->
                    val filteredPoints = filterByQuery(action.points, query)
                    return@BiFunction SearchPointPartialState.PointsFiltered(filteredPoints, query)
                })

        // Merging sets no priority between sources; the reducer sees actions in arrival order.
        return Observable.merge(listOf(
                editedMeasures,
                cancelMeasures,
                editorActions,
                filtered,
                interactor.selectedPointAction(),
                initialLoading,
                interactor.getPointAddingPermission(),
                screenTypeChanged,
                hasGraphics,
                pointDeleted,
                newPointCreated,
                showAllPointsAction,
                hasLinkForExplication,
                pointsReloadedAction
        ))
                .observeOn(schedulers.ui())
    }

    /**
     * Each call opens and binds another subscription to lastState. It shows a toast when measures
     * are pending, or shows progress when graphics are loaded.
     */
    private fun showTaskPointsChanged() {
        bind(lastState.subscribe { lastState ->
            if (lastState.measures.isNotEmpty()) {
                systemMessage.send(resourceManager.getString(R.string.has_unsaved_measures_toast))
            } else if (lastState.hasGraphics) {
                systemMessage.showProgress(true)
            }
        })
    }

    /**
     * A point created on the device matches by its name. Any other point matches by a display name
     * built from its code, plus its height when that height is above zero. For example, height 0
     * or null uses only the code. Matching ignores case, and an empty query keeps every point.
     */
    private fun filterByQuery(points: List<EditablePoint>, query: String): List<EditablePoint> {
        return points
                .filter { point ->
                    val name = when {
                        point.createdOnDevice -> point.name
                        point.height != null -> {
                            if (point.height!! > 0) {
                                resourceManager.getString(R.string.pointNameWithCodeAndHeight, point.code, point.height.toString())
                            } else {
                                resourceManager.getString(R.string.pointNameWithCode, point.code)
                            }
                        }
                        else -> resourceManager.getString(R.string.pointNameWithCode, point.code)
                    }

                    name.contains(query, ignoreCase = true)
                }
    }

    // Points created on the device are hidden in the 3D view
    private fun filterCreatedForScreenType(list: List<EditablePoint>,
                                           screenType: PointCreatingChannel.ScreenType): List<EditablePoint> {
        // The when covers both screen types with no else, so adding a ScreenType value will fail
        // to compile until it is handled here.
        return when (screenType) {
            PointCreatingChannel.ScreenType.EXPLICATION -> list
            PointCreatingChannel.ScreenType.THREE_DIMENSIONS -> list.filter { !it.createdOnDevice }
        }
    }
}
