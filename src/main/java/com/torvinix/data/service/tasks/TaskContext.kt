/*
 * Resolves the kind of task that the injected RoomInfo refers to. exists and taskId are captured
 * once at construction. getTaskType loads the task object through ObjectDao and maps its entity id
 * to a TaskType.
 */
package com.torvinix.data.service.tasks

import com.torvinix.data.service.uuids.IO_TASK_ENTITY_UUID
import com.torvinix.data.service.uuids.PREO_TASK_ENTITY_UUID
import com.torvinix.data.service.uuids.RO_TASK_ENTITY_UUID
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.toothpick.qualifier.RoomInfoQualifier
import com.torvinix.domain.entity.rooms.list.RoomInfo
import io.reactivex.Single
import javax.inject.Inject

class TaskContext @Inject
constructor(private val objectDao: ObjectDao,
            @RoomInfoQualifier
            private val roomInfo: RoomInfo) {

    // This is false for both a null and an empty taskId.
    val exists = roomInfo.taskId.isNullOrEmpty().not()
    val taskId = roomInfo.taskId


    // A null taskId short-circuits to NOT_TASK without a query, but an empty non-null id still
    // goes to the DAO. Errors from getObjectById pass through map unchanged.
    fun getTaskType(): Single<TaskType> =
            roomInfo.taskId?.let { taskId ->
                objectDao.getObjectById(taskId)
                        .map {
                            taskTypeFromTaskEntityId(it.entityId)
                        }
            } ?: Single.just(TaskType.NOT_TASK)

    // Any entity id other than the three task entities maps to NOT_TASK.
    private fun taskTypeFromTaskEntityId(entityId: String): TaskType {
        return when (entityId) {
            IO_TASK_ENTITY_UUID -> TaskType.IO
            RO_TASK_ENTITY_UUID -> TaskType.RO
            PREO_TASK_ENTITY_UUID -> TaskType.PREO
            else -> TaskType.NOT_TASK
        }
    }
}
