/*
 * Drives the task's rooms screen in an MVI loop. View intents become interactor streams or partial
 * states, which are merged and shared, then consumed twice: once for side effects (progress, error
 * messages, navigation) and once folded by the reducer into a view state pushed to render. The
 * reducer tags each state with the part that changed. Room lists are rebuilt into a flat list with
 * building and mark header items before the view sees them.
 */
package com.torvinix.presentation.presention.tasks.detail

import com.torvinix.data.system.ResourceManager
import com.torvinix.domain.entity.rooms.list.Building
import com.torvinix.domain.entity.rooms.list.BuildingRoomsListItem
import com.torvinix.domain.entity.rooms.list.RoomListElement
import com.torvinix.domain.entity.rooms.list.RoomsListItem
import com.torvinix.domain.entity.tasks.detail.TaskRoomsListPartialState
import com.torvinix.domain.entity.tasks.detail.TaskRoomsListViewState
import com.torvinix.domain.filterDigits
import com.torvinix.domain.interactor.tasks.TaskRoomsListInteractor
import com.torvinix.presentation.R
import com.torvinix.presentation.presention.base.BaseMviPresenter
import com.torvinix.presentation.presention.rooms.list.MarkNameListElement
import com.torvinix.presentation.system.actions.NavigationAction
import com.torvinix.presentation.system.actions.relay.NavigationActionRelay
import com.torvinix.presentation.system.message.SystemMessage
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import javax.inject.Inject
import timber.log.Timber

class TaskRoomsListPresenter @Inject constructor(
    private val systemMessage: SystemMessage,
    private val resourceManager: ResourceManager,
    private val navigation: NavigationActionRelay,
    private val interactor: TaskRoomsListInteractor
) : BaseMviPresenter<TaskRoomsListView, TaskRoomsListViewState>() {

    /**
     * Each partial state yields a copy of the previous state plus a render tag naming the changed
     * part. New buildings clear rooms, so rooms of another building are not kept. Kinds not listed
     * here, such as Loading, Error and RoomDescription, only reset render to NONE, because
     * subscribeActions handles them.
     */
    private val reducer: BiFunction<TaskRoomsListViewState, TaskRoomsListPartialState, TaskRoomsListViewState> =
        BiFunction { oldState: TaskRoomsListViewState, action: TaskRoomsListPartialState ->
            when (action) {
                is TaskRoomsListPartialState.Task -> {
                    oldState.copy(task = action.task, render = TaskRoomsListViewState.Render.TASK)
                }
                is TaskRoomsListPartialState.Progress -> {
                    oldState.copy(taskProgress = action.progress, render = TaskRoomsListViewState.Render.TASK_PROGRESS)
                }
                is TaskRoomsListPartialState.Buildings -> {
                    oldState.copy(buildings = action.buildings, rooms = emptyList(), render = TaskRoomsListViewState.Render.BUILDING)
                }
                is TaskRoomsListPartialState.Rooms -> {
                    oldState.copy(rooms = addMarks(action.rooms, action.showBuilding), render = TaskRoomsListViewState.Render.ROOMS)
                }
                is TaskRoomsListPartialState.InitialLoading -> {
                    oldState.copy(initialLoading = action.loading, render = TaskRoomsListViewState.Render.NONE)
                }
                is TaskRoomsListPartialState.RoomsLoading -> {
                    oldState.copy(roomsLoading = action.loading, render = TaskRoomsListViewState.Render.NONE)
                }
                is TaskRoomsListPartialState.ReloadedRoom -> {
                    oldState.copy(rooms = replaceRoom(oldState.rooms, action.room), render = TaskRoomsListViewState.Render.ROOMS)
                }
                else -> {
                    oldState.copy(render = TaskRoomsListViewState.Render.NONE)
                }
            }
        }

    override fun bindIntents() {
        val initialState = TaskRoomsListViewState()
        val actions = getActions()
        subscribeActions(actions)
        // Both subscriptions use one shared upstream, so interactor calls run once per intent.
        // distinctUntilChanged skips a state equal to the previous one, for example a second
        // NONE-tagged copy with no data change.
        subscribeViewState(actions.scan(initialState, reducer).distinctUntilChanged(), TaskRoomsListView::render)
    }

    // Groups rooms by building and then by mark, inserting a header item before each group.
    private fun addMarks(rooms: List<RoomListElement>, showBuildings: Boolean): List<RoomsListItem> {
        val roomsWithMarks = ArrayList<RoomsListItem>()
        // groupBy keeps first-seen key order, so sorting first fixes the group order. Rooms with
        // no building sort under the empty string and come first.
        val buildingGroups = rooms.sortedBy { it.building?.name ?: "" }.groupBy { it.building }
        for ((building, rooms) in buildingGroups) {
            if (showBuildings) {
                roomsWithMarks.add(BuildingRoomsListItem(building?.name ?: ""))
            }
            // Groups are keyed by markId but ordered by markName. Two marks with the same name and
            // different ids therefore become separate groups, each with its own header taken from
            // its first room.
            val markGroups = rooms.sortedBy { it.markName }.groupBy { it.markId }
            for (roomsList in markGroups.values) {
                roomsWithMarks.add(MarkNameListElement(roomsList.first().markName))
                // Rooms are ordered by the float parsed from their filtered number. When no float
                // results, toFloatOrNull gives null and sortedBy puts those rooms before all
                // numbered ones.
                roomsWithMarks.addAll(roomsList.sortedBy { it.number.filterDigits().toFloatOrNull() })
            }
        }
        return roomsWithMarks
    }


    /**
     * Only room items with a matching uuid are swapped. Header items and other rooms keep their
     * place, and if no uuid matches, the contents are unchanged.
     */
    private fun replaceRoom(rooms: List<RoomsListItem>, element: RoomListElement): List<RoomsListItem> {
        return rooms.map { if (it is RoomListElement && it.uuid == element.uuid) element else it }
    }

    private fun subscribeActions(actions: Observable<TaskRoomsListPartialState>) {
        // Handles the one-off partial states the reducer ignores: a progress indicator, a generic
        // error message with a log entry, and navigation to the chosen room's description.
        actions.subscribe {
            when (it) {
                is TaskRoomsListPartialState.Loading -> {
                    systemMessage.showProgress(it.loading)
                }
                is TaskRoomsListPartialState.Error -> {
                    handleError(it.error)
                }
                is TaskRoomsListPartialState.RoomDescription -> {
                    navigation.pushAction(NavigationAction.RoomDescription(it.room.info))
                }
            }
        }.bind()
    }

    private fun handleError(error: Throwable) {
        systemMessage.send(resourceManager.getString(R.string.errorHappend))
        Timber.e(error)
    }

    private fun getActions(): Observable<TaskRoomsListPartialState> {
        val initialIntent = intent(TaskRoomsListView::initialLoad)
            .switchMap { interactor.initialize() }
        val progressIntent = intent(TaskRoomsListView::loadProgress)
            .switchMap { interactor.getProgress() }
        // Starting with the empty string lets combineLatest emit as soon as the first building is
        // chosen, so rooms load before the user types. Repeated equal queries are dropped.
        val search = intent(TaskRoomsListView::searchRoom)
            .startWith("")
            .distinctUntilChanged()
        val buildingChosen = intent(TaskRoomsListView::buildingChosen).distinctUntilChanged()
        val reloadRoom = intent(TaskRoomsListView::reloadRoom).switchMap { interactor.reloadRoomIssues(it) }

        // combineLatest waits for one value from each side. switchMap drops the previous getRooms
        // stream whenever the building or search text changes, so only results for the latest pair
        // reach the reducer.
        val rooms = Observable.combineLatest(buildingChosen, search, BiFunction { building: Building, string: String -> building.uuid to string })
            .switchMap { interactor.getRooms(it.first, it.second) }

        val showLoading = intent(TaskRoomsListView::loading)
            .distinctUntilChanged()
            .map { TaskRoomsListPartialState.Loading(it).partial() }

        val roomChosen = intent(TaskRoomsListView::roomChosen)
            .map { TaskRoomsListPartialState.RoomDescription(it).partial() }

        val actionsList = listOf(initialIntent, rooms, showLoading, roomChosen, progressIntent, reloadRoom)
        return Observable.merge(actionsList).share()
    }
}
