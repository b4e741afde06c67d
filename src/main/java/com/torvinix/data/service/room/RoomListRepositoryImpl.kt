/*
 * Builds room and building lists from stored objects and issue data, and counts issues per room in
 * one of two ways depending on the current survey type filter. When the filter's types include the
 * PREO task entity, a room's completed count is the number of PREO executions for it that have
 * showCompleted set, and its total is fixed at one. Otherwise a room's total is the number of
 * issues that list it, and its completed count is those completed for it. The public methods do
 * their work on the io scheduler and deliver results on the ui scheduler.
 */
package com.torvinix.data.service.room

import com.torvinix.data.service.room.issues.IssueProvider
import com.torvinix.data.service.tasks.PreoExecutionForCount
import com.torvinix.data.service.uuids.BUILDING_ENTITY_UUID
import com.torvinix.data.service.uuids.PREO_TASK_ENTITY_UUID
import com.torvinix.data.service.uuids.ROOM_ENTITY_UUID
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import com.torvinix.domain.entity.rooms.list.Building
import com.torvinix.domain.entity.rooms.list.IssueWithRefs
import com.torvinix.domain.entity.rooms.list.RoomListElement
import com.torvinix.domain.repository.RoomsListRepository
import com.torvinix.domain.repository.SurveyTypeFilterProvider
import com.torvinix.domain.system.SchedulersProvider

import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.BiFunction

import javax.inject.Inject

class RoomListRepositoryImpl @Inject constructor(
    private val scheduler: SchedulersProvider,
    private val objectDao: ObjectDao,
    private val filterProvider: SurveyTypeFilterProvider,
    private val issueProvider: IssueProvider
) : RoomsListRepository {
    override fun reloadRoomIssues(room: RoomListElement): Observable<RoomListElement> {
        // Choosing the mode: a filter without the PREO type makes the stream empty, and
        // switchIfEmpty then supplies the non-PREO count instead.
        return filterProvider.getType()
            .filter { it.types.contains(PREO_TASK_ENTITY_UUID) }
            .flatMap { reloadRoomIssuesOnPreo(room) }
            .switchIfEmpty(reloadRoomIssuesNotOnPreo(room))
            .toObservable()
            .subscribeOn(scheduler.io())
            .observeOn(scheduler.ui())
    }

    private fun reloadRoomIssuesOnPreo(room: RoomListElement): Maybe<RoomListElement> {
        // Defer postpones the provider call until subscription, so the PREO issues are fetched
        // only when this branch actually runs.
        return Maybe.defer {
            issueProvider.getPreoIssuesWithoutTask()
                .toMaybe()
                .map { issues ->
                    val completedIssues = issues.filter {
                        it.roomId == room.uuid && it.showCompleted
                    }
                    // Only issuesCompleted is replaced and issuesTotal keeps its earlier value;
                    // with three executions for this room, two of them showCompleted, the result
                    // is issuesCompleted = 2.
                    room.copy(issuesCompleted = completedIssues.size)
                }
        }
    }

    private fun reloadRoomIssuesNotOnPreo(room: RoomListElement): Single<RoomListElement> {
        // The switchIfEmpty argument is built as soon as reloadRoomIssues runs, so defer is what
        // keeps getFilteredIssues from being called until the fallback is subscribed.
        return Single.defer {
            // Example: issue A lists rooms r1 and r2 and is completed for r1, and issue B lists
            // only r2; for r1 this gives total 1 and completed 1, and for r2 total 2 and completed
            // 0.
            issueProvider.getFilteredIssues().map { issues ->
                val roomIssues = issues.filter {
                    it.rooms.contains(room.uuid)
                }
                val completedRoomIssues = roomIssues.filter {
                    it.completedForRoom(room.uuid)
                }
                room.copy(
                    issuesTotal = roomIssues.size,
                    issuesCompleted = completedRoomIssues.size
                )
            }
        }
    }

    override fun getBuildings(): Observable<List<Building>> {
        return objectDao.getObjectsWithAttributesByEntityId(BUILDING_ENTITY_UUID)
            .map {
                // Converts each building object in the order the DAO returns them.
                it.map { room ->
                    RoomConverter.buildingFromObject(room)
                }
            }
            .toObservable()
            .subscribeOn(scheduler.io())
            .observeOn(scheduler.ui())
    }

    override fun getRoomsByBuildingAndSearch(
        buildingId: String,
        search: String
    ): Observable<List<RoomListElement>> {
        return filterProvider.getType()
            .filter {
                it.types.contains(PREO_TASK_ENTITY_UUID)
            }
            .flatMap {
                getRoomsByBuildingAndSearchForPreo(buildingId).toMaybe()
            }
            .switchIfEmpty(getRoomsByBuildingAndSearchForOther(buildingId))
            .map { rooms ->
                rooms.filter { room -> room.containsSearchString(search) }
            }
            .toObservable()
            .subscribeOn(scheduler.io())
            .observeOn(scheduler.ui())
    }

    private fun getRoomsByBuildingAndSearchForOther(buildingId: String): Single<List<RoomListElement>> {
        // Zip waits for both the room objects and the issue list, and an error from either one
        // fails the whole list.
        return Single.zip(
            getRoomObjectsForBuilding(buildingId),
            issueProvider.getFilteredIssues(),
            BiFunction { rooms: List<ObjectWithAttributeInfo>, issues: List<IssueWithRefs> ->
                rooms.map { room ->
                    val roomIssues = issues.filter {
                        // A room is matched against an issue by its object entity id, the same id
                        // used for the completion check.
                        it.rooms.contains(room.objectEntity.id)
                    }
                    val completedRoomIssues = roomIssues.filter {
                        it.completedForRoom(room.objectEntity.id)
                    }
                    val roomInfo = RoomConverter.roomInfoFromObject(
                        room,
                        completedRoomIssues.size,
                        roomIssues.size,
                        null
                    )
                    roomInfo
                }
            }
        )
    }

    // An empty building id selects the rooms of all buildings
    private fun getRoomObjectsForBuilding(buildingId: String) =
        objectDao.getObjectsWithAttributesByEntityId(ROOM_ENTITY_UUID).map { rooms ->
            rooms.filter {
                buildingId == ""
                        || RoomConverter.getBuildingId(it) == buildingId
            }
        }

    private fun getRoomsByBuildingAndSearchForPreo(buildingId: String): Single<List<RoomListElement>> {
        return Single.zip(
            getRoomObjectsForBuilding(buildingId),
            issueProvider.getPreoIssuesWithoutTask(),
            BiFunction { rooms: List<ObjectWithAttributeInfo>, issues: List<PreoExecutionForCount> ->
                rooms.map { room ->
                    // Each room counts as a single PREO issue
                    val roomIssues = 1
                    // With executions e1 and e2 for this room, where only e1 has showCompleted
                    // set, the room shows 1 of 1.
                    val completedIssues = issues.filter {
                        it.roomId == room.objectEntity.id && it.showCompleted
                    }
                    val roomInfo = RoomConverter.roomInfoFromObject(
                        room,
                        completedIssues.size,
                        roomIssues,
                        null
                    ).copy(isPreo = true)
                    roomInfo
                }
            }
        )
    }
}
