/*
 * Lists buildings and the rooms of one building filtered by a search string, and reloads one
 * room's issues.
 */
package com.torvinix.domain.repository

import com.torvinix.domain.entity.rooms.list.Building
import com.torvinix.domain.entity.rooms.list.RoomListElement
import io.reactivex.Observable

/**
 * Rooms by building, for the rooms list.
 */
interface RoomsListRepository {
    /**
     * Emits a RoomListElement for the given room after its issues are reloaded.
     */
    fun reloadRoomIssues(room: RoomListElement): Observable<RoomListElement>

    fun getBuildings(): Observable<List<Building>>

    fun getRoomsByBuildingAndSearch(
        buildingId: String,
        search: String
    ): Observable<List<RoomListElement>>
}
