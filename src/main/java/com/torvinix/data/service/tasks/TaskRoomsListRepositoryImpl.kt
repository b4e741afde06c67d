/*
 * Builds the room and building lists shown for one injected task, each room carrying how many of
 * the task's issues touch it and how many are done. Every public method except getTask reads
 * through the DAOs and IssueProvider, subscribes on the io scheduler and delivers on the ui
 * scheduler. Room lists start from the reference ids stored on the task under the rooms-for-survey
 * attribute, optionally narrowed to one building. The task class id picks the counting rule: PREO
 * tasks count completed PREO issues per room against a fixed total of one, other tasks count every
 * issue that lists the room.
 */
package com.torvinix.data.service.tasks

import com.torvinix.data.service.room.RoomConverter
import com.torvinix.data.service.room.issues.IssueProvider
import com.torvinix.data.service.uuids.PREO_TASK_ENTITY_UUID
import com.torvinix.data.service.uuids.ROOMS_FOR_SURVEY_ATTRIBUTE_UUID
import com.torvinix.data.storage.database.dao.CollectionDao
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import com.torvinix.data.toothpick.qualifier.TaskInfoQualifier
import com.torvinix.domain.entity.common.TaskInfo
import com.torvinix.domain.entity.rooms.list.Building
import com.torvinix.domain.entity.rooms.list.RoomListElement
import com.torvinix.domain.repository.TaskRoomsListRepository
import com.torvinix.domain.system.SchedulersProvider
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import javax.inject.Inject

/**
 * Holds a single task for its whole lifetime, so every query here is scoped to task.id.
 */
class TaskRoomsListRepositoryImpl @Inject constructor(
    @TaskInfoQualifier
    private val task: TaskInfo,
    private val scheduler: SchedulersProvider,
    private val collectionDao: CollectionDao,
    private val objectDao: ObjectDao,
    private val taskProgressCounter: TaskProgressCounter,
    private val issueProvider: IssueProvider,
) : TaskRoomsListRepository {

    /**
     * Recomputes only the issue counters of one room; its other fields are carried over through
     * copy.
     */
    override fun reloadRoomIssues(room: RoomListElement): Observable<RoomListElement> =
        reloadRoomIssuesConsideringTaskType(room)
            .toObservable()
            .subscribeOn(scheduler.io())
            .observeOn(scheduler.ui())

    private fun reloadRoomIssuesConsideringTaskType(room: RoomListElement): Single<RoomListElement> =
        Completable.fromCallable {
            // Runs at subscription, before the deferred fetch below starts, so issues are read
            // after the provider's cache is invalidated.
            issueProvider.invalidateCache()
        }.andThen(
            if (task.taskClass.id == PREO_TASK_ENTITY_UUID)
                reloadRoomIssuesPreo(room)
            else
                reloadRoomIssuesIoRo(room)
        )

    private fun reloadRoomIssuesIoRo(room: RoomListElement): Single<RoomListElement> =
        Single.defer {
            // Example: issues A, B and C list the room, and A and C are completed for it, giving
            // issuesTotal 3 and issuesCompleted 2.
            issueProvider.getIssuesForTask(task.id)
                .map { issues ->
                    val count = issues.filter { issue -> issue.rooms.contains(room.uuid) }
                    val issuesCount = count.size
                    val completedIssues =
                        count.filter { issue -> issue.completedForRoom(room.uuid) }.size
                    room.copy(
                        issuesTotal = issuesCount,
                        issuesCompleted = completedIssues
                    )
                }
        }

    private fun reloadRoomIssuesPreo(room: RoomListElement): Single<RoomListElement> =
        Single.defer {
            // Only issuesCompleted is replaced here; issuesTotal keeps whatever value the incoming
            // room already had.
            issueProvider.getIssuesForPreoTask(task.id)
                .map { issue ->
                    val completedIssues =
                        issue.filter { it.roomId == room.uuid && it.showCompleted }.size
                    room.copy(
                        issuesCompleted = completedIssues
                    )
                }
        }

    override fun getTask(): Observable<TaskInfo> =
        Observable.just(task)

    override fun getProgress(): Observable<Float> {
        // Runs on the caller's thread when getProgress is invoked, not when the returned stream is
        // subscribed.
        issueProvider.invalidateCache()
        return taskProgressCounter.getTaskProgress(task.id, task.taskClass.id)
            .map { it.toFloat() }
            .toObservable()
            .subscribeOn(scheduler.io())
            .observeOn(scheduler.ui())
    }

    /**
     * The search filter runs after the building filter and the counting, on fully converted rooms.
     */
    override fun getRoomsByBuildingAndSearch(
        buildingId: String,
        search: String,
    ): Observable<List<RoomListElement>> =
        getRoomsByBuildingAndSearchConsideringTaskType(buildingId)
            .map { it.filter { room -> room.containsSearchString(search) } }
            .toObservable()
            .subscribeOn(scheduler.io())
            .observeOn(scheduler.ui())

    private fun getRoomsByBuildingAndSearchConsideringTaskType(
        buildingId: String,
    ): Single<List<RoomListElement>> {
        return if (task.taskClass.id == PREO_TASK_ENTITY_UUID)
            getRoomsByBuildingAndSearchForPreo(buildingId)
        else
            getRoomsByBuildingAndSearchIoRo(buildingId)
    }

    /**
     * Both sources are only assembled here; nothing is fetched until the zip below is subscribed.
     */
    private fun getRoomsByBuildingAndSearchIoRo(buildingId: String): Single<List<RoomListElement>> {
        val objects = getRoomObjectsForBuilding(buildingId)
        val issues = issueProvider.getIssuesForTask(task.id)

        // zip waits for both the room list and the issue list and fails if either fails; issues
        // are matched to each room by objectEntity.id.
        return Single.zip(objects, issues) { list, issue ->
            list.map { obj ->
                val count = issue.filter { it.rooms.contains(obj.objectEntity.id) }
                val issuesCount = count.size
                val completedIssues =
                    count.filter { it.completedForRoom(obj.objectEntity.id) }.size
                RoomConverter.roomInfoFromObject(
                    obj = obj,
                    taskId = task.id,
                    completed = completedIssues,
                    total = issuesCount,
                )
            }
        }
    }

    private fun getRoomsByBuildingAndSearchForPreo(buildingId: String): Single<List<RoomListElement>> {
        val objects = getRoomObjectsForBuilding(buildingId)   // rooms
        val issues = issueProvider.getIssuesForPreoTask(task.id)

        return Single.zip(objects, issues) { list, issue ->
            list.map { obj ->
                val issuesCount = 1
                val completedIssues =
                    issue.filter { it.roomId == obj.objectEntity.id && it.showCompleted }.size
                RoomConverter.roomInfoFromObject(
                    obj = obj,
                    taskId = task.id,
                    completed = completedIssues,
                    total = issuesCount,
                ).copy(isPreo = true)
            }
        }
    }

    /**
     * Maps each referenced room to its building id, drops duplicate and empty ids, then loads each
     * remaining building once; flatMap does not guarantee that buildings are emitted in room
     * order.
     */
    override fun getBuildings(): Observable<List<Building>> =
        collectionDao.getRefIds(
            objectId = task.id,
            attributeId = ROOMS_FOR_SURVEY_ATTRIBUTE_UUID,
        )
            .flattenAsFlowable { it }
            .flatMap { ref ->
                objectDao.getObjectWithAttributesById(ref).toFlowable()
            }
            .map { obj -> RoomConverter.getBuildingId(obj) }
            .distinct()
            .filter { it.isNotEmpty() }
            .flatMap { ref ->
                objectDao.getObjectWithAttributesById(ref).toFlowable()
            }
            .toList()
            .map { it.map { building -> RoomConverter.buildingFromObject(building) } }
            .toObservable()
            .subscribeOn(scheduler.io())
            .observeOn(scheduler.ui())

    /**
     * Loads every room object referenced by the task under the rooms-for-survey attribute, then
     * narrows the list to one building.
     */
    private fun getRoomObjectsForBuilding(
        buildingId: String,
    ): Single<List<ObjectWithAttributeInfo>> =
        collectionDao.getRefIds(
            objectId = task.id,
            attributeId = ROOMS_FOR_SURVEY_ATTRIBUTE_UUID,
        )
            .flattenAsObservable { it }
            .flatMap { ref ->
                objectDao.getObjectWithAttributesById(ref).toObservable()
            }
            .toList()
            .map {
                // An empty buildingId skips filtering, so every referenced room is returned.
                if (buildingId == "") {
                    it
                } else {
                    it.filter { obj -> RoomConverter.getBuildingId(obj) == buildingId }
                }
            }
}
