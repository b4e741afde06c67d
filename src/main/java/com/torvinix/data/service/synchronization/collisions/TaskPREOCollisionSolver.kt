/*
 * Resolves a sync collision on a PREO task by recomputing its state attribute from server data
 * rather than choosing one side. solve sends the state attribute to solveForStatus and every other
 * attribute to NoCollisionSolver. solveForStatus combines two server queries: how many rooms the
 * task's rooms-for-survey collection holds, and how many distinct rooms have accepted execution
 * issues linked to the task. The chosen status id is then loaded as a local object through
 * ObjectDao and wrapped in a CollisionResult.
 */
package com.torvinix.data.service.synchronization.collisions

import com.torvinix.data.models.apiRequestModels.ApiSearchFilter
import com.torvinix.data.models.apiRequestModels.Condition
import com.torvinix.data.models.apiRequestModels.Filter
import com.torvinix.data.extension.flattenFilter
import com.torvinix.data.extension.flattenMap
import com.torvinix.data.server.ProtectedNetworkApi
import com.torvinix.data.service.uuids.COMPLETED_FOR_ISSUES_STATUS_OBJECT_UUID
import com.torvinix.data.service.uuids.COMPLETED_OBJECT_UUID
import com.torvinix.data.service.uuids.COMPLETION_BY_EXECUTOR_FOR_ISSUE_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.CONFIRMATION_OF_ISSUE_COMPLETION_RESULTS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.EXECUTION_PREO_ISSUE_ENTITY_UUID
import com.torvinix.data.service.uuids.IN_WORK_OBJECT_UUID
import com.torvinix.data.service.uuids.NOT_APPROVED_REWORK_OBJECT_UUID
import com.torvinix.data.service.uuids.PREO_TASK_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.PREO_TASK_ENTITY_UUID
import com.torvinix.data.service.uuids.ROOMS_FOR_SURVEY_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.STATE_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.WILL_NOT_WORK_OBJECT_UUID
import com.torvinix.data.storage.database.DatabaseObjectMapper
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.entity.toModelRef

import io.reactivex.Single

import javax.inject.Inject

class TaskPREOCollisionSolver @Inject constructor(
    private val api: ProtectedNetworkApi,
    private val mapper: DatabaseObjectMapper,
    private val objectDao: ObjectDao,
    private val noCollisionSolver: NoCollisionSolver
) {


    fun solve(objId: String, attrId: String): Single<CollisionResult> {
        // Only the state attribute is derived; for any other attribute id the decision is left to
        // NoCollisionSolver.
        return if (attrId == STATE_ATTRIBUTE_UUID) {
            solveForStatus(objId)
        } else {
            noCollisionSolver.solveWithoutCollision(objId, attrId)
        }
    }

    private fun solveForStatus(taskId: String): Single<CollisionResult> {
        // Both counts must arrive before a status is picked. For example, 5 rooms and 3 completed
        // gives IN_WORK, while 5 and 5 gives COMPLETED; a count above the room total, or 0 rooms
        // with 0 completed, also gives COMPLETED.
        return Single.zip(getRoomsNumber(taskId), getCompletedNumber(taskId)) { roomsNumber, completedNumber ->
            if (completedNumber < roomsNumber) IN_WORK_OBJECT_UUID else COMPLETED_OBJECT_UUID
        }.flatMap {
            // The status id is looked up in the local database, so the status object must already
            // be stored there.
            objectDao.getObjectById(it)
        }.map {
            CollisionResult(true, it.toModelRef())
        }
    }

    private fun getRoomsNumber(taskId: String): Single<Int> {
        // Uses the collection's reported total, not the number of items returned.
        return api.getCollection(taskId, ROOMS_FOR_SURVEY_ATTRIBUTE_UUID).map { it.total }
    }

    private fun getCompletedNumber(taskId: String): Single<Int> {
        return api.searchObjects(issueCompletionSearchFilter(taskId))
            .map { it.result }
            .flattenMap { mapper.toObjectWithAttributes(it.objectInfo, null) }
            .flattenFilter {
                // An issue counts when the executor's completion refers to one of these two
                // statuses and the confirmation is not a rework rejection; a missing confirmation
                // attribute yields null, so the issue still counts.
                listOf(
                    WILL_NOT_WORK_OBJECT_UUID,
                    COMPLETED_FOR_ISSUES_STATUS_OBJECT_UUID
                ).contains(it.attrById(COMPLETION_BY_EXECUTOR_FOR_ISSUE_ATTRIBUTE_UUID)?.referencedObjectId)
                        && it.attrById(CONFIRMATION_OF_ISSUE_COMPLETION_RESULTS_ATTRIBUTE_UUID)?.referencedObjectId != NOT_APPROVED_REWORK_OBJECT_UUID
            }
            .flattenFilter {
                // Issues without a room reference are dropped, so no null or blank key reaches the
                // deduplication below.
                !it.attrById(ROOM_ATTRIBUTE_UUID)?.referencedObjectId.isNullOrBlank()
            }
            .map { list ->
                // Count each room only once
                val presentRoomsId = mutableSetOf<String?>()
                // Set.add returns false for a room already seen, so only the first issue per room
                // survives and two issues for one room count once.
                list.filter { presentRoomsId.add(it.attrById(ROOM_ATTRIBUTE_UUID)?.referencedObjectId) }
            }
            .map {
                it.size
            }
    }


    /**
     * Asks the server for execution issue objects whose PREO task attribute matches taskId.
     */
    private fun issueCompletionSearchFilter(taskId: String) = ApiSearchFilter(
        filters = listOf(
            Filter(
                type = 5,
                value = EXECUTION_PREO_ISSUE_ENTITY_UUID
            )
        ),
        conditions = listOf(
            Condition(
                direction = 1,
                attribute = PREO_TASK_ATTRIBUTE_UUID,
                operator = 1,
                logic = 0,
                type = 1,
                value = taskId
            )
        )
    )

    companion object {
        val entityIdList = listOf(
            PREO_TASK_ENTITY_UUID,
        )
    }

}
