/*
 * Drives the rooms list screen in an MVI style. View intents become interactor calls or partial
 * states and are merged into one shared stream, which is consumed twice. One subscriber performs
 * side effects: error messages, the progress indicator and navigation to a room description. The
 * other folds partial states through the reducer into RoomsListViewState and renders each state
 * that differs from the previous one. Loaded rooms are regrouped under building and mark headers
 * before they are stored.
 */
package com.torvinix.presentation.presention.rooms.list

import com.torvinix.data.system.ResourceManager
import com.torvinix.domain.entity.rooms.list.Building
import com.torvinix.domain.entity.rooms.list.BuildingRoomsListItem
import com.torvinix.domain.entity.rooms.list.RoomListElement
import com.torvinix.domain.entity.rooms.list.RoomsListItem
import com.torvinix.domain.entity.rooms.list.RoomsListPartialState
import com.torvinix.domain.entity.rooms.list.RoomsListViewState
import com.torvinix.domain.filterDigits
import com.torvinix.domain.interactor.rooms.RoomsListInteractor
import com.torvinix.presentation.presention.base.BaseMviPresenter
import com.torvinix.presentation.system.actions.NavigationAction
import com.torvinix.presentation.system.actions.relay.NavigationActionRelay
import com.torvinix.presentation.system.message.SystemMessage
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import timber.log.Timber
import javax.inject.Inject

class RoomsListPresenter @Inject constructor(
    private val systemMessage: SystemMessage,
    private val resourceManager: ResourceManager,
    private val navigation: NavigationActionRelay,
    private val interactor: RoomsListInteractor
) : BaseMviPresenter<RoomsListView, RoomsListViewState>() {

    /**
     * Loading buildings clears the room list, and a reloaded room is swapped in place. Any other
     * partial, such as an error, Loading or RoomDescription, only resets render to NONE and leaves
     * the work to subscribeActions.
     */
    private val reducer = BiFunction { oldState: RoomsListViewState, it: RoomsListPartialState ->
        when (it) {
            is RoomsListPartialState.Buildings -> oldState.copy(buildings = it.buildings, rooms = listOf(),
                render = RoomsListViewState.Render.BUILDING)
            is RoomsListPartialState.Rooms -> oldState.copy(rooms = addMarks(it.rooms, it.showBuildings),
                render = RoomsListViewState.Render.ROOMS)
            is RoomsListPartialState.ReloadedRoom -> oldState.copy(rooms = replaceRoom(oldState.rooms, it.room),
                render = RoomsListViewState.Render.ROOMS)
            is RoomsListPartialState.RoomsLoading -> oldState.copy(roomsLoading = it.loading,
                render = RoomsListViewState.Render.NONE)
            is RoomsListPartialState.BuildingsLoading -> oldState.copy(buildingsLoading = it.loading,
                render = RoomsListViewState.Render.NONE)
            else -> oldState.copy(render = RoomsListViewState.Render.NONE)
        }
    }

    override fun bindIntents() {
        val initialState = RoomsListViewState()
        val actions = getActions()

        subscribeActions(actions)

        // scan emits initialState first, and distinctUntilChanged skips a render when a partial
        // leaves the state equal to the previous one.
        subscribeViewState(
                actions.scan(initialState, reducer).distinctUntilChanged(),
                RoomsListView::render
        )
    }

    /**
     * Rooms are sorted by building name, with a null building treated as an empty name, and then
     * grouped per building. An optional building header comes first, then a MarkNameListElement
     * header before each markId group.
     */
    private fun addMarks(
        rooms: List<RoomListElement>,
        showBuildings: Boolean
    ): List<RoomsListItem> {
        val roomsWithMarks = mutableListOf<RoomsListItem>()

        rooms.sortedBy { it.building?.name ?: "" }.apply {
            // groupBy keeps the order in which keys are first seen, so building groups follow the
            // sorted names.
            groupBy { it.building }.forEach { (building, buildingRooms) ->
                if (showBuildings) {
                    roomsWithMarks.add(BuildingRoomsListItem(building?.name ?: ""))
                }

                // Sorting by markName before grouping orders the mark groups by name. The header
                // takes the first room's markName, so rooms that share a markId but have different
                // names show only that one.
                buildingRooms.sortedBy { it.markName }.groupBy { it.markId }
                    .forEach { (_, list) ->
                        roomsWithMarks.add(MarkNameListElement(list.first().markName))
                        // A number that yields no float maps to null, and sortedBy places nulls
                        // before all numeric values.
                        roomsWithMarks.addAll(list.sortedBy { it.number.filterDigits().toFloatOrNull() })
                    }
            }
        }

        return roomsWithMarks
    }

    /**
     * Only RoomListElement rows with a matching uuid are replaced, and headers pass through. If
     * nothing matches, the list keeps the same contents.
     */
    private fun replaceRoom(rooms: List<RoomsListItem>, element: RoomListElement): List<RoomsListItem> = rooms
        .map { if (it is RoomListElement && it.uuid == element.uuid) element else it }

    private fun subscribeActions(actions: Observable<RoomsListPartialState>) {
        // Partials not matched here are ignored; the reducer handles those.
        val subscription = actions.subscribe {
            when (it) {
                is RoomsListPartialState.Error -> handleError(it.error)
                is RoomsListPartialState.Loading -> systemMessage.showProgress(it.loading)
                is RoomsListPartialState.RoomDescription -> navigation.pushAction(NavigationAction.RoomDescription(it.room.info))
            }
        }
        bind(subscription)
    }

    private fun handleError(error: Throwable) {
        systemMessage.send(resourceManager.getString(com.torvinix.presentation.R.string.errorHappend))
        Timber.e(error)
    }

    private fun getActions(): Observable<RoomsListPartialState> {
        // initialLoad emits once by default, so buildings are fetched once. switchMap would drop
        // an earlier fetch if the intent fired again.
        val load = intent(RoomsListView::initialLoad).switchMap { interactor.getBuildings() }

        // startWith("") gives combineLatest a search value before the user types, so rooms load as
        // soon as a building is chosen.
        val search = intent(RoomsListView::searchRoom).startWith("").distinctUntilChanged()
        val buildingChosen = intent(RoomsListView::buildingChosen).distinctUntilChanged()
        // Nothing emits until a building is chosen. Each change of building or search text
        // restarts getRooms, and switchMap disposes the previous request so its results are
        // discarded.
        val tasks = Observable.combineLatest(buildingChosen, search,
            BiFunction<Building, String, Pair<String, String>> { building, searchString -> building.uuid to searchString})
                .switchMap {
                    interactor.getRooms(it.first, it.second)
                }

        val reloadRoom = intent(RoomsListView::reloadRoom).switchMap { interactor.reloadRoomIssues(it) }

        val showLoading = intent(RoomsListView::loading).distinctUntilChanged().map {
            RoomsListPartialState.Loading(it).partial()
        }

        val roomChosen = intent(RoomsListView::roomChosen).map {
            RoomsListPartialState.RoomDescription(it).partial()
        }

        val actionsList = listOf(load, showLoading, roomChosen, tasks, reloadRoom)

        // share() lets both subscribers use one upstream, so each intent triggers a single
        // interactor call instead of one per subscriber.
        return Observable.merge(actionsList).share()
    }
}
