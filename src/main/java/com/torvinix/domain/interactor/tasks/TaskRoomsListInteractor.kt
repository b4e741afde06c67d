/*
 * Loads a task's buildings, rooms and progress for the task rooms list. Each method turns a
 * repository stream into partial states. initialize, getRooms and reloadRoomIssues wrap their
 * results in a pair of loading flags. On failure an Error replaces the remaining results, and the
 * closing flag is still emitted.
 */
package com.torvinix.domain.interactor.tasks

import com.torvinix.domain.entity.rooms.list.Building
import com.torvinix.domain.entity.rooms.list.RoomListElement
import com.torvinix.domain.entity.tasks.detail.TaskRoomsListPartialState
import com.torvinix.domain.repository.TaskRoomsListRepository

import io.reactivex.Observable
import io.reactivex.Single

import javax.inject.Inject

class TaskRoomsListInteractor @Inject constructor(
    private val repository: TaskRoomsListRepository
) {

    /**
     * The task and its buildings load at the same time between InitialLoading(true) and
     * InitialLoading(false); the first error replaces the rest with one Error.
     */
    fun initialize(): Observable<TaskRoomsListPartialState> {
        return repository.getTask()
            .map { TaskRoomsListPartialState.Task(it).partial() }
            .mergeWith(repository.getBuildings().map { TaskRoomsListPartialState.Buildings(it) })
            .startWith(TaskRoomsListPartialState.InitialLoading(true))
            .onErrorReturn { TaskRoomsListPartialState.Error(it) }
            .concatWith(Single.just(TaskRoomsListPartialState.InitialLoading(false)))
    }

    /**
     * Progress has no loading flags; a failure becomes Error and ends the stream.
     */
    fun getProgress(): Observable<TaskRoomsListPartialState> {
        return repository.getProgress()
            .map { TaskRoomsListPartialState.Progress(it).partial() }
            .onErrorReturn { TaskRoomsListPartialState.Error(it) }
    }

    /**
     * Building headers are shown only when the rooms of all buildings are listed.
     */
    fun getRooms(buildingId: String, search: String): Observable<TaskRoomsListPartialState> {
        // The header flag is just the comparison with ALL_BUILDINGS_UUID. The search text goes to
        // the repository unchanged.
        return repository.getRoomsByBuildingAndSearch(buildingId, search)
            .map { TaskRoomsListPartialState.Rooms(it, buildingId == Building.ALL_BUILDINGS_UUID).partial() }
            .startWith(TaskRoomsListPartialState.RoomsLoading(true))
            .onErrorReturn { TaskRoomsListPartialState.Error(it) }
            .concatWith(Single.just(TaskRoomsListPartialState.RoomsLoading(false)))
    }

    /**
     * Uses the same RoomsLoading flags as getRooms, so reloading one room shows the list's loading
     * state. Each room the repository returns becomes a ReloadedRoom state.
     */
    fun reloadRoomIssues(room: RoomListElement): Observable<TaskRoomsListPartialState> {
        return repository.reloadRoomIssues(room)
            .map { TaskRoomsListPartialState.ReloadedRoom(it).partial() }
            .startWith(TaskRoomsListPartialState.RoomsLoading(true))
            .onErrorReturn { TaskRoomsListPartialState.Error(it) }
            .concatWith(Single.just(TaskRoomsListPartialState.RoomsLoading(false)))
    }
}
