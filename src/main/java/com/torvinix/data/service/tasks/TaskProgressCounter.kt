/*
 * Computes a task's completion percentage as an RxJava Single, using the room ids referenced by
 * the task and issue data from IssueProvider. getTaskProgress picks one of two paths by class id.
 * Both paths return 100 when their denominator is zero.
 */
package com.torvinix.data.service.tasks

import com.torvinix.data.service.room.issues.IssueProvider
import com.torvinix.data.service.uuids.PREO_TASK_ENTITY_UUID
import com.torvinix.data.service.uuids.ROOMS_FOR_SURVEY_ATTRIBUTE_UUID
import com.torvinix.data.storage.database.dao.CollectionDao
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.domain.entity.rooms.list.IssueResult
import io.reactivex.Single
import javax.inject.Inject

class TaskProgressCounter @Inject constructor(
    private val collectionDao: CollectionDao,
    private val objectDao: ObjectDao,
    private val issueProvider: IssueProvider
) {

    fun invalidateCache() {
        issueProvider.invalidateCache()
    }

    /**
     * Non-preo progress is a Float that toInt truncates, so 66.7 becomes 66.
     */
    fun getTaskProgress(taskId: String, classId: String): Single<Int> =
        if (classId == PREO_TASK_ENTITY_UUID) getPreoProgress(taskId)
        else getIoOrRoProgress(taskId).map { it.toInt() }

    /**
     * Example: 3 completed results against 4 issue-room links gives 3 * 100 / 4 = 75.0.
     */
    private fun getIoOrRoProgress(taskId: String): Single<Float> =
        Single.zip(
            getTotalIssuesNumberForTask(taskId),
            getIssueResultsLinkedWithRoomsOfTask(taskId)
        ) { totalIssuesNumber, resultsWithRooms ->
            if (totalIssuesNumber == 0) 100F
            else resultsWithRooms.count { it.completed }.toFloat() * 100 / totalIssuesNumber
        }

    /**
     * An issue linked to two of the task's rooms counts once per room, adding 2 to the total.
     */
    private fun getTotalIssuesNumberForTask(taskId: String): Single<Int> =
        Single.zip(
            getRoomObjectsForTask(taskId),
            issueProvider.getIssuesForTask(taskId)
        ) { rooms, issues ->
            rooms.map { room -> issues.filter { it.rooms.contains(room.objectEntity.id) }.size }
        }.map { it.sum() }

    /**
     * Loads an object for each referenced id; flatMap may reorder them, which the later sum
     * ignores.
     */
    private fun getRoomObjectsForTask(taskId: String) =
        collectionDao.getRefIds(taskId, ROOMS_FOR_SURVEY_ATTRIBUTE_UUID)
            .flattenAsObservable { it }
            .flatMap { objectDao.getObjectWithAttributesById(it).toObservable() }
            .toList()

    /**
     * Drops results whose roomId is not among the task's referenced rooms.
     */
    private fun getIssueResultsLinkedWithRoomsOfTask(taskId: String) =
        Single.zip(
            getIssueResults(taskId),
            collectionDao.getRefIds(taskId, ROOMS_FOR_SURVEY_ATTRIBUTE_UUID)
        ) { issues, attaches ->
            issues.filter { attaches.contains(it.roomId) }
        }

    private fun getIssueResults(taskId: String): Single<List<IssueResult>> =
        issueProvider.getIssuesForTask(taskId)
            .map { issues -> issues.map { it.results }.flatten() }

    // Preo-------------
    private fun getPreoProgress(taskId: String): Single<Int> =
        collectionDao.getRefIds(taskId, ROOMS_FOR_SURVEY_ATTRIBUTE_UUID)
            .map { it.size }
            .zipWith(getCompletedNumberPreoTask(taskId)) { roomsNumber, completedNumber ->
                if (roomsNumber != 0) completedNumber * 100 / roomsNumber
                else 100
            }

    /**
     * Counts entries that have showCompleted set and a non-empty roomId; 2 such entries across 3
     * rooms give 2 * 100 / 3 = 66 by integer division.
     */
    private fun getCompletedNumberPreoTask(taskId: String): Single<Int> =
        issueProvider.getIssuesForPreoTask(taskId)
            .map { execution -> execution.filter { it.showCompleted && it.roomId.isNotEmpty() } }
            .map { it.size }
}
