/*
 * Turns database issue-completion objects and their attributes into IssueExecution values, reading
 * each field from the attribute with a fixed UUID. A missing attribute becomes an empty string. A
 * status reference that matches no known object becomes NONE, so partial rows still map.
 * isExecutionForRoom returns false when the completion has no room attribute, because a null
 * reference never equals the room id.
 */
package com.torvinix.data.service.room.issues

import com.torvinix.data.service.uuids.COMPLETED_FOR_ISSUES_STATUS_OBJECT_UUID
import com.torvinix.data.service.uuids.COMPLETION_BY_EXECUTOR_FOR_ISSUE_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.CONFIRMATION_OF_ISSUE_COMPLETION_RESULTS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.APPROVED_OBJECT_UUID
import com.torvinix.data.service.uuids.NOT_APPROVED_COMMENTARY_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.NOT_APPROVED_REWORK_OBJECT_UUID
import com.torvinix.data.service.uuids.ROOM_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.WILL_NOT_WORK_COMMENTARY_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.WILL_NOT_WORK_OBJECT_UUID
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import com.torvinix.domain.entity.rooms.detail.issue.list.IssueExecution

object IssueMapper {

    /**
     *  Verifies that the given issue completion belongs to the specified room
     */
    fun isExecutionForRoom(completion: ObjectWithAttributeInfo, roomId: String) = roomId == completion.attrById(ROOM_ATTRIBUTE_UUID)?.referencedObjectId

    /**
     * Maps from the {@link ObjectEntity} joining query with the issue completion information
     */
    fun issueCompletionFromObjectWithAttributes(obj: ObjectWithAttributeInfo) = obj.run {
        // The issue id is resolved by the shared extension, which checks the RO reference before
        // the IO one.
        IssueExecution(
                uuid = objectEntity.id,
                issueId = issueIdFromCompletion(),
                roomId = attrById(ROOM_ATTRIBUTE_UUID)?.referencedObjectId ?: "",
                executorStatus = executorStatusFromRefId(attrById(COMPLETION_BY_EXECUTOR_FOR_ISSUE_ATTRIBUTE_UUID)?.referencedObjectId
                        ?: ""),
                approvalStatus = approvalStatusFromRefId(attrById(CONFIRMATION_OF_ISSUE_COMPLETION_RESULTS_ATTRIBUTE_UUID)?.referencedObjectId
                        ?: ""),
                approvalComment = attrById(NOT_APPROVED_COMMENTARY_ATTRIBUTE_UUID)?.valueText
                        ?: "",
                willNotWorkComment = attrById(WILL_NOT_WORK_COMMENTARY_ATTRIBUTE_UUID)?.valueText
                        ?: ""
        )
    }

    /**
     * An empty reference from a missing attribute falls to NONE, as does any unknown status
     * object.
     */
    private fun executorStatusFromRefId(refId: String) = when (refId) {
        COMPLETED_FOR_ISSUES_STATUS_OBJECT_UUID -> IssueExecution.ExecutorCompletionStatus.COMPLETED
        WILL_NOT_WORK_OBJECT_UUID -> IssueExecution.ExecutorCompletionStatus.WILL_NOT_WORK
        else -> IssueExecution.ExecutorCompletionStatus.NONE
    }

    /**
     * A missing confirmation attribute gives an empty reference and therefore NONE. Only the
     * rework and approved objects set a real status.
     */
    private fun approvalStatusFromRefId(refId: String) = when (refId) {
        NOT_APPROVED_REWORK_OBJECT_UUID -> IssueExecution.ApprovalCompletionStatus.REWORK
        APPROVED_OBJECT_UUID -> IssueExecution.ApprovalCompletionStatus.DONE
        else -> IssueExecution.ApprovalCompletionStatus.NONE
    }
}
