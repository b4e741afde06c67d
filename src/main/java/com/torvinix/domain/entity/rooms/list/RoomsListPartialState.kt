/*
 * Each subclass is one partial update to room list state: loaded buildings or rooms, a single
 * reloaded or described room, a loading flag, or an error.
 */
package com.torvinix.domain.entity.rooms.list

sealed class RoomsListPartialState(private val logMessage: String) {
    override fun toString() = logMessage
    /**
     * Returns this instance typed as the base class, so results of different subclasses share one
     * type.
     */
    fun partial() = this

    data class Buildings(val buildings: List<Building>) : RoomsListPartialState("Buildings $buildings")
    data class Rooms(val rooms: List<RoomListElement>, val showBuildings: Boolean) : RoomsListPartialState("Rooms $rooms")
    data class ReloadedRoom(val room: RoomListElement) : RoomsListPartialState("ReloadedRoom $room")
    data class RoomDescription(val room: RoomListElement) : RoomsListPartialState("RoomDescription $room")

    data class RoomsLoading(val loading: Boolean) : RoomsListPartialState("RoomsLoading $loading")
    data class BuildingsLoading(val loading: Boolean) : RoomsListPartialState("BuildingsLoading $loading")
    data class Loading(val loading: Boolean) : RoomsListPartialState("Loading $loading")
    data class Error(val error: Throwable) : RoomsListPartialState("Error $error")
}
