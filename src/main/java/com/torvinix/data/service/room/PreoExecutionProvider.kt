/*
 * Looks up, or builds and saves, an object of the PREO execution entity type tied to the injected
 * room. The lookup asks ObjectDao for such objects that reference the room through the room
 * attribute. It then keeps the last one whose task reference matches the room's task id. Creation
 * builds a new object with a room reference, plus a task reference when the room has a task id. It
 * then hands the object to FolderSaver under the completions folder on a year, month, day path.
 */
package com.torvinix.data.service.room

import com.torvinix.data.R
import com.torvinix.data.extension.getMonthName
import com.torvinix.data.models.searchModels.ModelRef
import com.torvinix.data.service.room.photo.FolderSaver
import com.torvinix.data.service.uuids.COMPLETIONS_FOLDER_OBJECT_UUID
import com.torvinix.data.service.uuids.EXECUTION_PREO_ISSUE_ENTITY_UUID
import com.torvinix.data.service.uuids.PREO_TASK_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_ATTRIBUTE_UUID
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.entity.ObjectEntity
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import com.torvinix.data.system.ResourceManager
import com.torvinix.data.toothpick.qualifier.RoomInfoQualifier
import com.torvinix.domain.entity.rooms.list.RoomInfo
import io.reactivex.Maybe
import io.reactivex.Single
import org.joda.time.DateTime
import java.util.UUID
import javax.inject.Inject

class PreoExecutionProvider @Inject constructor(
        private val objectDao: ObjectDao,
        @RoomInfoQualifier private val roomInfo: RoomInfo,
        private val resourceManager: ResourceManager,
        private val folderSaver: FolderSaver
) {

    /**
     * The creation chain is built on each call, but only the empty-lookup case subscribes to it
     * and saves anything; a found execution is returned unchanged.
     */
    fun getOrCreatePREOExecution(): Single<ObjectWithAttributeInfo> =
            tryGetPREOExecution().switchIfEmpty(createPREOExecution())

    fun tryGetPREOExecution(): Maybe<ObjectWithAttributeInfo> {
        // listOfNotNull turns a null room uuid into an empty reference list. If several executions
        // pass the filter, lastElement keeps the last in DAO order, and none gives an empty Maybe.
        return objectDao.getObjectsOfTypeListReferencedTo(
                entityIds = listOf(EXECUTION_PREO_ISSUE_ENTITY_UUID),
                attrRefIds = listOf(ROOM_ATTRIBUTE_UUID),
                referencedIds = listOfNotNull(roomInfo.uuid)
        )
                .flattenAsObservable { it }
                .filter { isTaskExecution(it) }
                .lastElement()
    }

    private fun createPREOExecution(): Single<ObjectWithAttributeInfo> =
            createExecutionObject()
                    .flatMap { execution ->
                        val now = DateTime.now()
                        // Path segments come from the current time: the four-digit year, then the
                        // month name from getMonthName with the ResourceManager, then the full day
                        // as dd.MM.yyyy.
                        folderSaver.saveObjectOnPath(
                                COMPLETIONS_FOLDER_OBJECT_UUID,
                                listOf(
                                        now.toString("yyyy"),
                                        now.getMonthName(resourceManager),
                                        now.toString("dd.MM.yyyy")
                                ),
                                execution
                        )
                    }

    private fun createExecutionObject(): Single<ObjectWithAttributeInfo> =
            if (!roomInfo.taskId.isNullOrEmpty()) {
                // An empty task id takes the no-task branch, the same way isTaskExecution treats
                // empty as null, so the created object passes that filter.
                createExecutionWithTask(taskId = roomInfo.taskId!!)
            } else {
                createExecutionWithoutTask()
            }

    private fun createExecutionWithoutTask(): Single<ObjectWithAttributeInfo> {
        // The name joins the room folder start string, the room name and the date with spaces and
        // ends with a trailing space; the object gets a random id and is flagged created.
        val emptyExecution = ObjectEntity(
                id = UUID.randomUUID().toString(),
                name = resourceManager.getString(R.string.roomFolderStartName) + " " +
                        roomInfo.name + " " +
                        DateTime.now().toString("dd.MM.yyyy") + " ",
                entityId = EXECUTION_PREO_ISSUE_ENTITY_UUID,
                created = true
        ).let(::ObjectWithAttributeInfo)
        // 8: model reference attribute type
        val entity = emptyExecution.setAttribute(
                ROOM_ATTRIBUTE_UUID,
                8,
                ModelRef(roomInfo.uuid, roomInfo.name, emptyList())
        )
        return Single.just(entity)
    }

    private fun createExecutionWithTask(taskId: String): Single<ObjectWithAttributeInfo> {
        // The task is loaded first because its name goes into both the object name and the task
        // reference. Both a task reference and a room reference are set, and these are what the
        // lookup query and isTaskExecution match on.
        return objectDao.getObjectById(taskId).map { task ->
            ObjectEntity(
                    id = UUID.randomUUID().toString(),
                    name = resourceManager.getString(R.string.buildingFolderStartName) + " " +
                            task.name + " " +
                            resourceManager.getString(R.string.roomFolderStartName) + " " +
                            roomInfo.name + " " +
                            DateTime.now().toString("dd.MM.yyyy") + " ",
                    entityId = EXECUTION_PREO_ISSUE_ENTITY_UUID,
                    created = true
            ).let(::ObjectWithAttributeInfo)
                    .setAttribute(
                            PREO_TASK_ATTRIBUTE_UUID,
                            8,
                            ModelRef(task.id, task.name, emptyList())
                    )
                    .setAttribute(
                            ROOM_ATTRIBUTE_UUID,
                            8,
                            ModelRef(roomInfo.uuid, roomInfo.name, emptyList())
                    )
        }
    }

    /**
     * Matches on task reference: an execution without that attribute yields null, which matches a
     * room whose task id is null or empty.
     */
    private fun isTaskExecution(execution: ObjectWithAttributeInfo): Boolean {
        val executionTaskId = execution.attrById(PREO_TASK_ATTRIBUTE_UUID)
                ?.let {
                    it.getValue<ModelRef>()?.id
                }
        // With a non-empty room task id, only executions whose task reference id equals it match;
        // a null from getValue also counts as no task.
        return executionTaskId == roomInfo.taskId?.takeIf { it.isNotEmpty() }
    }
}
