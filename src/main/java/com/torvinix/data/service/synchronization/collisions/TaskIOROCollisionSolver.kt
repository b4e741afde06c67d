/*
 * Resolves a collision on a task's state attribute by recomputing the state from server data
 * instead of picking either side. It loads the task's rooms, then the task's issues with each
 * issue's rooms narrowed to those rooms, then the latest execution record per room for each issue.
 * It counts the records marked done that were not sent back for rework. If that count equals the
 * number of issue-room pairs, or there are no pairs, the task becomes the completed state object;
 * otherwise it becomes the in-work one.
 */
package com.torvinix.data.service.synchronization.collisions

import com.torvinix.data.models.searchModels.ModelRef
import com.torvinix.data.server.ProtectedNetworkApi
import com.torvinix.data.service.uuids.COMPLETED_OBJECT_UUID
import com.torvinix.data.service.uuids.COMPLETED_FOR_ISSUES_STATUS_OBJECT_UUID
import com.torvinix.data.service.uuids.COMPLETION_BY_EXECUTOR_FOR_ISSUE_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.CONFIRMATION_OF_ISSUE_COMPLETION_RESULTS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.EXECUTION_IO_ISSUE_ENTITY_UUID
import com.torvinix.data.service.uuids.EXECUTION_RO_ISSUE_ENTITY_UUID
import com.torvinix.data.service.uuids.IO_ISSUE_OF_ROOM_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.IO_TASK_ENTITY_UUID
import com.torvinix.data.service.uuids.IN_WORK_OBJECT_UUID
import com.torvinix.data.service.uuids.ISSUES_OF_SURVEY_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ISSUE_IO_ENTITY_UUID
import com.torvinix.data.service.uuids.ISSUE_RO_ENTITY_UUID
import com.torvinix.data.service.uuids.NOT_APPROVED_REWORK_OBJECT_UUID
import com.torvinix.data.service.uuids.ROOMS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOMS_FOR_SURVEY_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RO_ISSUE_OF_ROOM_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RO_TASK_ENTITY_UUID
import com.torvinix.data.service.uuids.STATE_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.WILL_NOT_WORK_OBJECT_UUID
import com.torvinix.data.storage.database.DatabaseObjectMapper
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.entity.ObjectEntity
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo

import io.reactivex.Observable
import io.reactivex.Single

import javax.inject.Inject

import org.joda.time.DateTime

/**
 * All data comes from the server through api, except the chosen state object, which is read from
 * the local objectDao.
 */
class TaskIOROCollisionSolver @Inject constructor(
    private val api: ProtectedNetworkApi,
    private val mapper: DatabaseObjectMapper,
    private val noCollisionSolver: NoCollisionSolver,
    private val objectDao: ObjectDao,
) {
    /**
     * Only STATE_ATTRIBUTE_UUID is recomputed; for every other attribute id the result comes
     * entirely from noCollisionSolver.
     */
    fun solve(obj: ObjectEntity, attrId: String): Single<CollisionResult> {
        return if (attrId != STATE_ATTRIBUTE_UUID) {
            return noCollisionSolver.solveWithoutCollision(obj.id, attrId)
        } else {
            solveCollision(obj)
        }
    }

    private fun solveCollision(obj: ObjectEntity): Single<CollisionResult> {
        // Room ids are loaded first because loadIssuesFromTask needs them to drop each issue's
        // rooms that are not part of this task.
        return loadRoomIdsForTask(obj.id)
            .flatMap { roomIds ->
                loadIssuesFromTask(obj.id, roomIds)
            }
            .flatMap { issuesList ->
                val roomsCount = issuesList.sumOf { issues -> issues.rooms.size }
                // roomsCount counts issue-room pairs, so a room shared by two issues counts twice;
                // for example, issues with 2 and 1 matching rooms give 3, and the task completes
                // only with 3 qualifying completions.
                getCompletedCompletionsCount(issuesList)
                    .flatMap { completedCount ->
                        val state = when {
                            // A task with no issue-room pairs, including one with no issues at
                            // all, resolves as completed.
                            roomsCount == 0 -> COMPLETED_OBJECT_UUID
                            completedCount == roomsCount.toLong() -> COMPLETED_OBJECT_UUID
                            else -> IN_WORK_OBJECT_UUID
                        }
                        // The state object is read from the local database so the reference
                        // carries its stored name.
                        modelRefById(state)

                    }
                    .map {
                        CollisionResult(true, it)
                    }
            }
    }

    private fun modelRefById(id: String): Single<ModelRef> =
        objectDao.getObjectById(id).map { ModelRef(it.id, it.name, emptyList()) }

    private fun loadIssuesFromTask(
        taskId: String,
        roomsIds: List<String>
    ): Single<List<IssueWithRooms>> {
        // Each issue gets its own room request, and issues sharing no room with the task are
        // filtered out, so they add nothing to the count; output order follows completion order,
        // which the count ignores.
        return api.getCollection(taskId, ISSUES_OF_SURVEY_ATTRIBUTE_UUID)
            .flattenAsObservable { it.result }
            .flatMap { issue ->
                loadRoomIdsForIssue(issue.objectInfo.id)
                    .map { rooms ->
                        IssueWithRooms(
                            issue.objectInfo.entity.id,
                            issue.objectInfo.id,
                            rooms.filter { room -> room in roomsIds })
                    }
                    .filter { it.rooms.isNotEmpty() }
                    .toObservable()
            }
            .toList()
    }

    /**
     * An empty result here filters out every issue and leads to the completed state.
     */
    private fun loadRoomIdsForTask(taskId: String): Single<List<String>> =
        api.getCollection(taskId, ROOMS_FOR_SURVEY_ATTRIBUTE_UUID)
            .flattenAsObservable { it.result }
            .map { it.objectInfo.id }
            .toList()

    /**
     * Each issue contributes at most one completion per room, so the count never exceeds
     * roomsCount.
     */
    private fun getCompletedCompletionsCount(issueIdsList: List<IssueWithRooms>): Single<Long> {
        return Observable.fromIterable(issueIdsList)
            .flatMapSingle { taskIoIssue ->
                loadIssueCompletions(taskIoIssue)
            }.flatMapIterable { it }
            .filter { completion ->
                val validStates = listOf(WILL_NOT_WORK_OBJECT_UUID, COMPLETED_FOR_ISSUES_STATUS_OBJECT_UUID)
                // A completion without the executor attribute yields null, which is not in
                // validStates, so it is not counted.
                val validState = completion.attrById(COMPLETION_BY_EXECUTOR_FOR_ISSUE_ATTRIBUTE_UUID)?.referencedObjectId in validStates
                // A missing confirmation attribute yields null and passes, so only an explicit
                // not-approved-rework reference excludes a completion.
                val notReWork = completion.attrById(CONFIRMATION_OF_ISSUE_COMPLETION_RESULTS_ATTRIBUTE_UUID)?.referencedObjectId != NOT_APPROVED_REWORK_OBJECT_UUID
                validState && notReWork
            }
            .count()
    }

    /**
     * Returns all of the issue's room ids unfiltered; narrowing to the task's rooms happens in
     * loadIssuesFromTask.
     */
    private fun loadRoomIdsForIssue(issueId: String): Single<List<String>> {
        return api.getCollection(issueId, ROOMS_ATTRIBUTE_UUID)
            .map { it.result }
            .map { rooms ->
                rooms.map { it.objectInfo.id }
            }
    }

    /**
     * Maps an IO or RO issue entity to its execution entity; any other entity gets an empty
     * string.
     */
    private fun getExecutionIdForIssue(entityId: String): String {
        return when (entityId) {
            ISSUE_IO_ENTITY_UUID -> EXECUTION_IO_ISSUE_ENTITY_UUID
            ISSUE_RO_ENTITY_UUID -> EXECUTION_RO_ISSUE_ENTITY_UUID
            else -> ""
        }
    }

    /**
     * Covers the same two entities as getExecutionIdForIssue, so the two results are empty
     * together.
     */
    private fun getExecutionAttributeIdForIssue(entityId: String): String {
        return when (entityId) {
            ISSUE_IO_ENTITY_UUID -> IO_ISSUE_OF_ROOM_ATTRIBUTE_UUID
            ISSUE_RO_ENTITY_UUID -> RO_ISSUE_OF_ROOM_ATTRIBUTE_UUID
            else -> ""
        }
    }

    private fun loadIssueCompletions(issueWithRooms: IssueWithRooms): Single<List<ObjectWithAttributeInfo>> {
        val attrId = getExecutionAttributeIdForIssue(issueWithRooms.issueEntityId)
        val entityId = getExecutionIdForIssue(issueWithRooms.issueEntityId)
        // For an issue of any other entity no search is made, yet its rooms still count in
        // roomsCount, which keeps the task in work.
        return if (attrId.isEmpty() && entityId.isEmpty()) {
            Single.just(listOf())
        } else {
            // Finds the execution records that point to this issue, then keeps only those whose
            // room is among the issue's filtered rooms.
            api.searchObjects(
                issueCompletionSearchFilter(issueWithRooms.issueId, attrId, entityId)
            ).flattenAsObservable { it.result }
                .map {
                    // Each record is paired with its modification date so the grouping below can
                    // pick the newest; an unparseable date makes DateTime.parse throw, which fails
                    // the whole Single.
                    mapper.toObjectWithAttributes(
                        it.objectInfo,
                        null
                    ) to it.objectInfo.modificationDate
                }
                .filter { (completion) ->
                    completion.attrById(ROOM_ATTRIBUTE_UUID)?.referencedObjectId in issueWithRooms.rooms
                }
                .toList()
                .map {
                    // keep only the latest completion per room
                    it.groupBy { (completion) ->
                        completion.attrById(ROOM_ATTRIBUTE_UUID)?.referencedObjectId
                    }.values
                        .mapNotNull { group ->
                            group.maxByOrNull { (_, modificationDate) ->
                                DateTime.parse(
                                    modificationDate
                                )
                            }
                        }
                        .map { it.first }
                }
        }
    }

    companion object {
        val entityIdList = listOf(
            IO_TASK_ENTITY_UUID,
            RO_TASK_ENTITY_UUID
        )
    }
}
