/*
 * Reduces an ObjectWithAttributeInfo to a small record of a task id, a room id and two completion
 * flags. The companion factory reads four reference attributes by id and keeps only their
 * referenced object ids. The two flags are combined by showCompleted.
 */
package com.torvinix.data.service.tasks

import com.torvinix.data.service.uuids.COMPLETION_BY_EXECUTOR_FOR_ISSUE_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.CONFIRMATION_OF_ISSUE_COMPLETION_RESULTS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.PREO_TASK_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.COMPLETED_FOR_ISSUES_STATUS_OBJECT_UUID
import com.torvinix.data.service.uuids.NOT_APPROVED_REWORK_OBJECT_UUID
import com.torvinix.data.service.uuids.WILL_NOT_WORK_OBJECT_UUID
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo

data class PreoExecutionForCount(
    val taskId: String,
    val roomId: String,
    val completedExecutor: Boolean,
    val confirmed: Boolean
) {
    /**
     * True only when both flags hold. A record whose executor completed it but that is not
     * confirmed gives false.
     */
    val showCompleted : Boolean
        get() = completedExecutor && confirmed

    companion object {
        fun fromObjectWithAttributes(obj: ObjectWithAttributeInfo): PreoExecutionForCount{
            // This is false only when the attribute references NOT_APPROVED_REWORK_OBJECT_UUID. A
            // missing attribute or a null reference compares unequal, so it counts as confirmed.
            val confirmed = obj.attrById(CONFIRMATION_OF_ISSUE_COMPLETION_RESULTS_ATTRIBUTE_UUID)
                ?.referencedObjectId != NOT_APPROVED_REWORK_OBJECT_UUID

            val completedUser = obj.attrById(COMPLETION_BY_EXECUTOR_FOR_ISSUE_ATTRIBUTE_UUID)
                ?.referencedObjectId
            // Either of the two status objects counts as done by the executor. A missing attribute
            // yields null, which matches neither and gives false.
            val completedExecutor =
                completedUser == COMPLETED_FOR_ISSUES_STATUS_OBJECT_UUID ||
                        completedUser == WILL_NOT_WORK_OBJECT_UUID

            // A missing room or task reference falls back to an empty string rather than null.
            val roomId = obj.attrById(ROOM_ATTRIBUTE_UUID)?.referencedObjectId ?: ""
            val taskId = obj.attrById(PREO_TASK_ATTRIBUTE_UUID)
                ?.referencedObjectId ?: ""

            return PreoExecutionForCount(taskId, roomId, completedExecutor, confirmed)
        }
    }
}
