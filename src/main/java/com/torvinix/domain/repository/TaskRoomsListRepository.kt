/*
 * Mirrors RoomsListRepository for one task's rooms, and adds the task info and its progress.
 */
package com.torvinix.domain.repository

import com.torvinix.domain.entity.common.TaskInfo
import com.torvinix.domain.entity.rooms.list.Building
import com.torvinix.domain.entity.rooms.list.RoomListElement
import io.reactivex.Observable

/**
 * Rooms of the opened task.
 */
interface TaskRoomsListRepository {
    fun reloadRoomIssues(room: RoomListElement): Observable<RoomListElement>

    fun getTask(): Observable<TaskInfo>

    /**
     * Emits the task's progress as Float values.
     */
    fun getProgress(): Observable<Float>

    fun getRoomsByBuildingAndSearch(
        buildingId: String,
        search: String,
    ): Observable<List<RoomListElement>>

    fun getBuildings(): Observable<List<Building>>
}
