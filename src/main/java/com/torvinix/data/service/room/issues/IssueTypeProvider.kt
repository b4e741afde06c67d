/*
 * Classifies an issue object as RO or IO by the entity type stored for it in the database.
 */
package com.torvinix.data.service.room.issues

import com.torvinix.data.service.uuids.ISSUE_IO_ENTITY_UUID
import com.torvinix.data.service.uuids.ISSUE_RO_ENTITY_UUID
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.domain.entity.rooms.detail.issue.Issue
import io.reactivex.Single
import javax.inject.Inject

class IssueTypeProvider @Inject constructor(
        private val objectDao: ObjectDao
) {

    /**
     * An entity that is not an issue makes the returned Single fail with the
     * IllegalArgumentException thrown in the mapping.
     */
    fun getIssueType(id: String): Single<Issue.IssueType> = objectDao.getObjectById(id)
            .map { mapToIssueType(it.entityId) }

    /**
     * Throws for any entity id other than the two issue entities.
     */
    fun mapToIssueType(entityId: String): Issue.IssueType = when (entityId) {
        ISSUE_RO_ENTITY_UUID -> Issue.IssueType.RO
        ISSUE_IO_ENTITY_UUID -> Issue.IssueType.IO
        else -> throw IllegalArgumentException("Unsupported entity id")
    }
}
