/*
 * Wraps the building and room queries of the rooms-list repository into RoomsListPartialState
 * streams. Every method has the same shape: a loading flag set to true first, then the mapped
 * results, then any failure turned into a single Error, and finally the loading flag cleared, even
 * after an error.
 */
package com.torvinix.domain.interactor.rooms

import com.torvinix.domain.entity.rooms.list.RoomListElement
import com.torvinix.domain.entity.rooms.list.RoomsListPartialState
import com.torvinix.domain.repository.RoomsListRepository

import io.reactivex.Observable
import io.reactivex.Single

import javax.inject.Inject

class RoomsListInteractor @Inject constructor(
    private val repository: RoomsListRepository
) {

    fun getBuildings(): Observable<RoomsListPartialState> {
        return repository.getBuildings()
            .map { RoomsListPartialState.Buildings(it).partial() }
            .startWith(RoomsListPartialState.BuildingsLoading(true))
            .onErrorReturn { RoomsListPartialState.Error(it) }
            .concatWith(Single.just(RoomsListPartialState.BuildingsLoading(false)))
    }

    /**
     * The second Rooms argument is true only when buildingId is empty, so getRooms("", "a") yields
     * Rooms(list, true).
     */
    fun getRooms(buildingId: String, search: String): Observable<RoomsListPartialState> {
        return repository.getRoomsByBuildingAndSearch(buildingId, search)
            .map { RoomsListPartialState.Rooms(it, "" == buildingId).partial() }
            .startWith(RoomsListPartialState.RoomsLoading(true))
            .onErrorReturn { RoomsListPartialState.Error(it) }
            .concatWith(Single.just(RoomsListPartialState.RoomsLoading(false)))
    }

    /**
     * Uses the same RoomsLoading flag as getRooms, so a reload and a room search toggle one flag.
     */
    fun reloadRoomIssues(room: RoomListElement): Observable<RoomsListPartialState> {
        return repository.reloadRoomIssues(room)
            .map { RoomsListPartialState.ReloadedRoom(it).partial() }
            .startWith(RoomsListPartialState.RoomsLoading(true))
            .onErrorReturn { RoomsListPartialState.Error(it) }
            .concatWith(Single.just(RoomsListPartialState.RoomsLoading(false)))
    }

}
