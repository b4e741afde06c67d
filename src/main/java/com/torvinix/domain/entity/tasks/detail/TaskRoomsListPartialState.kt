/*
 * A sealed set of partial updates for a task's rooms list, where each subclass carries one piece
 * of data: the task, buildings, rooms, progress, a single room, a loading flag or an error. Each
 * subclass also passes its own log text, built from its data, to the base constructor.
 */
package com.torvinix.domain.entity.tasks.detail

import com.torvinix.domain.entity.common.TaskInfo
import com.torvinix.domain.entity.rooms.list.Building
import com.torvinix.domain.entity.rooms.list.RoomListElement

sealed class TaskRoomsListPartialState(private val logMessage: String) {

    override fun toString() : String {
        return this.logMessage
    }

    /**
     * Returns the same instance typed as the sealed base, so a subclass value can be used where
     * the base type is expected.
     */
    fun partial() : TaskRoomsListPartialState = this

    data class Task(val task: TaskInfo) : TaskRoomsListPartialState("Task $task")

    data class Buildings(val buildings: List<Building>) : TaskRoomsListPartialState("Buildings $buildings")

    /**
     * showBuilding travels with the rooms list but is left out of the log text.
     */
    data class Rooms(val rooms: List<RoomListElement>, val showBuilding: Boolean) : TaskRoomsListPartialState("Rooms $rooms")

    data class Progress(val progress: Float) : TaskRoomsListPartialState("Progress $progress")

    data class ReloadedRoom(val room: RoomListElement): TaskRoomsListPartialState("ReloadedRoom $room")

    data class RoomDescription(val room: RoomListElement): TaskRoomsListPartialState("RoomDescription $room")

    data class RoomsLoading(val loading: Boolean) : TaskRoomsListPartialState("RoomsLoading $loading")

    data class InitialLoading(val loading: Boolean) : TaskRoomsListPartialState("InitialLoading $loading")

    data class Loading(val loading: Boolean) : TaskRoomsListPartialState("Loading $loading")

    data class Error(val error: Throwable) : TaskRoomsListPartialState("Error $error")
}
