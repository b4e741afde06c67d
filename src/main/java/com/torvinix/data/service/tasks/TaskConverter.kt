/*
 * Builds TaskListElement list items from ObjectWithAttributeInfo records. The id, name and entity
 * id come from objectEntity. Executors, state and the planned end date come from attributes looked
 * up by id, and progress is supplied by the caller.
 */
package com.torvinix.data.service.tasks

import com.torvinix.data.service.uuids.COMPLETED_OBJECT_UUID
import com.torvinix.data.service.uuids.GIVEN_OBJECT_UUID
import com.torvinix.data.service.uuids.IN_WORK_OBJECT_UUID
import com.torvinix.data.service.uuids.NOT_GIVEN_OBJECT_UUID
import com.torvinix.data.service.uuids.PLANNED_DATE_OF_END_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.STATE_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.TASK_EXECUTORS_ATTRIBUTE_UUID
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import com.torvinix.data.system.utils.DateTimeHelper
import com.torvinix.domain.entity.common.TaskClass
import com.torvinix.domain.entity.tasks.list.TaskListElement
import org.joda.time.DateTime

/**
 * Converter between DB and Model entities
 */

object TaskConverter {


    /**
     * classes.first throws NoSuchElementException when no TaskClass matches the object's entityId,
     * so callers must pass a list containing it. endedByPlan is true only when a planned end date
     * is obtained and lies before now; a null date gives false.
     */
    fun toTask(it: ObjectWithAttributeInfo,
               classes: List<TaskClass>,
               progress: Int): TaskListElement =
        TaskListElement(
            uuid = it.objectEntity.id,
            type = classes.first { taskClass -> taskClass.id == it.objectEntity.entityId },
            name = it.objectEntity.name,
            progress = progress,
            executors = executors(it),
            state = state(it),
            endedByPlan = endDatePlan(it)?.isBeforeNow ?: false
        )

    private fun endDatePlan(obj: ObjectWithAttributeInfo): DateTime? =
        DateTimeHelper().fromString(obj.attrById(PLANNED_DATE_OF_END_ATTRIBUTE_UUID)?.valueDate)

    /**
     * A missing state attribute or model reference passes null to completion, which yields
     * NOT_DEFINED.
     */
    fun state(obj: ObjectWithAttributeInfo): TaskListElement.Completion =
        completion(obj.attrById(STATE_ATTRIBUTE_UUID)?.valueModelRef?.id)

    /**
     * Collects the refId of each entry in the executors collection. A missing attribute or a null
     * collection gives an empty list.
     */
    private fun executors(obj: ObjectWithAttributeInfo): List<String> =
        obj.attrById(TASK_EXECUTORS_ATTRIBUTE_UUID)?.collection?.map { r -> r.refId }
                ?: emptyList()

    /**
     * Any id other than the four known state objects, including null, yields NOT_DEFINED.
     */
    private fun completion(id: String?): TaskListElement.Completion =
        when (id) {
            COMPLETED_OBJECT_UUID -> TaskListElement.Completion.COMPLETED
            GIVEN_OBJECT_UUID -> TaskListElement.Completion.GIVEN
            NOT_GIVEN_OBJECT_UUID -> TaskListElement.Completion.NOT_GIVEN
            IN_WORK_OBJECT_UUID -> TaskListElement.Completion.IN_WORK
            else -> TaskListElement.Completion.NOT_DEFINED
        }

}
