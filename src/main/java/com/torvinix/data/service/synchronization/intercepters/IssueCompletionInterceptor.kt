/*
 * Replaces the id of a locally created issue completion with the id of a matching completion
 * already on the server. interceptIssueCompletion builds room and issue conditions from the
 * record's attributes and searches the server through ProtectedNetworkApi. It keeps the most
 * recently modified match, and if that match's id differs, modifyIssueCompletion rewrites the
 * local row in ObjectDao. It then repoints attributes that referenced the old id, then parent ids,
 * in that order. When there is no conflict, the original object is emitted unchanged.
 */
package com.torvinix.data.service.synchronization.intercepters

import com.torvinix.data.models.apiRequestModels.ApiSearchFilter
import com.torvinix.data.models.apiRequestModels.Condition
import com.torvinix.data.models.apiRequestModels.Filter
import com.torvinix.data.models.searchModels.ObjectInfo
import com.torvinix.data.server.ProtectedNetworkApi
import com.torvinix.data.service.uuids.EXECUTION_IO_ISSUE_ENTITY_UUID
import com.torvinix.data.service.uuids.EXECUTION_PREO_ISSUE_ENTITY_UUID
import com.torvinix.data.service.uuids.EXECUTION_RO_ISSUE_ENTITY_UUID
import com.torvinix.data.service.uuids.IO_ISSUE_OF_ROOM_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.PREO_TASK_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RO_ISSUE_OF_ROOM_ATTRIBUTE_UUID
import com.torvinix.data.storage.database.DatabaseObjectMapper
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single

import javax.inject.Inject

import org.joda.time.DateTime

class IssueCompletionInterceptor @Inject constructor(
    private val objectDao: ObjectDao,
    private val mapper: DatabaseObjectMapper,
    private val api: ProtectedNetworkApi
) {

    /**
     * Emits either obj unchanged or a copy carrying the server's id. The require and every step
     * below run inside flatMap, so a missing parentId or an unsupported entity type arrives as an
     * error of the returned Single rather than being thrown to the caller.
     */
    fun interceptIssueCompletion(obj: ObjectInfo): Single<ObjectInfo> {
        return Single.just(obj)
            .flatMap { localCompletion ->
                require(!localCompletion.parentId.isNullOrEmpty())

                // If the newest server match has the local id, the filter empties the Maybe and
                // defaultIfEmpty returns obj. For local id A and server match B, the local record
                // is renamed to B instead.
                findIssueCompletionsConflictObjects(obj)
                    .filter { it.id != localCompletion.id }
                    .flatMap { serverCompletion -> modifyIssueCompletion(localCompletion, serverCompletion).toMaybe() }
                    .defaultIfEmpty(obj)
                    .toSingle()
            }
    }

    // Searches the server for a completion of the same issue in the same room and picks the most recently modified one
    private fun findIssueCompletionsConflictObjects(issueCompletion: ObjectInfo): Maybe<ObjectInfo> {
        // The mapped record is used only for attrById lookups of the room and issue references.
        val issueCompletionLocal = mapper.toObjectWithAttributes(issueCompletion, null)
        // Matches server records whose room attribute references the same room object as the local
        // completion.
        val roomFilterCondition = Condition(
            attribute = ROOM_ATTRIBUTE_UUID,
            operator = 12,
            group = "1",
            conditions = listOf(
                Condition(operator = 1, type = 15, value = issueCompletionLocal.attrById(
                    ROOM_ATTRIBUTE_UUID)?.referencedObjectId)
            ),
            type = 1
        )
        // Copied into group "1" with a logic value set, joining the issue condition to the room
        // condition.
        val issueFilterCondition = getIssueConditionFromIssue(issueCompletionLocal)?.copy(
            logic = 2,
            group = "1"
        )
        // The search is narrowed to the local completion's entity. A zero total leaves the Maybe
        // empty, so the caller keeps its own object.
        return api.searchObjects(
            ApiSearchFilter(
                listOf(Filter(5, issueCompletion.entity.id)),
                listOfNotNull(roomFilterCondition, issueFilterCondition)
            )
        )
            .filter { it.total != 0 }
            .map { it.result.map { result -> result.objectInfo }.maxByOrNull { DateTime.parse(it.modificationDate) } }
    }

    /**
     * Builds the condition on whichever attribute links this entity type to its issue. Any entity
     * outside entityIdList throws IllegalArgumentException.
     */
    private fun getIssueConditionFromIssue(issueCompletion: ObjectWithAttributeInfo): Condition? {
        return when (issueCompletion.objectEntity.entityId) {
            EXECUTION_PREO_ISSUE_ENTITY_UUID -> {
                // When a task is referenced, server records must point to the same task object.
                if (issueCompletion.attrById(PREO_TASK_ATTRIBUTE_UUID)?.referencedObjectId != null) {
                    Condition(
                        attribute = PREO_TASK_ATTRIBUTE_UUID,
                        operator = 12,
                        conditions = listOf(
                            Condition(operator = 1, type = 15, value = issueCompletion.attrById(PREO_TASK_ATTRIBUTE_UUID)?.referencedObjectId)
                        ),
                        type = 1
                    )
                } else {
                    // Without a local task reference, a condition on the task attribute with no
                    // value is used instead of an equality match.
                    Condition(
                        attribute = PREO_TASK_ATTRIBUTE_UUID,
                        operator = 8,
                        type = 1
                    )
                }
            }
            // RO and IO completions always get an equality match on their room-issue attribute,
            // even when the referenced id is null.
            EXECUTION_RO_ISSUE_ENTITY_UUID ->
                Condition(
                    attribute = RO_ISSUE_OF_ROOM_ATTRIBUTE_UUID,
                    operator = 12,
                    conditions = listOf(
                        Condition(operator = 1, type = 15, value = issueCompletion.attrById(RO_ISSUE_OF_ROOM_ATTRIBUTE_UUID)?.referencedObjectId)
                    ),
                    type = 1
                )
            EXECUTION_IO_ISSUE_ENTITY_UUID ->
                Condition(
                    attribute = IO_ISSUE_OF_ROOM_ATTRIBUTE_UUID,
                    operator = 12,
                    conditions = listOf(
                        Condition(operator = 1, type = 15, value = issueCompletion.attrById(IO_ISSUE_OF_ROOM_ATTRIBUTE_UUID)?.referencedObjectId)
                    ),
                    type = 1
                )
            else -> throw IllegalArgumentException("Object of not-supported type!")

        }
    }

    private fun modifyIssueCompletion(old: ObjectInfo, exists: ObjectInfo): Single<ObjectInfo> {
        // Runs when flatMap invokes this method, before changeRefs is subscribed, so the row
        // already carries exists.id while attributes still point at old.id.
        objectDao.updateIdAndMarkDischarged(old.id, exists.id)
        return changeRefs(old.id, exists.id)
            .toSingleDefault(old.copy(id = exists.id))
    }

    /**
     * Attributes referencing oldId are rewritten to newId and saved first. The parent-id update is
     * subscribed only after that completes, via andThen.
     */
    private fun changeRefs(oldId: String, newId: String): Completable {
        return objectDao.getAttributesReferencedTo(oldId)
            .map { it.map { attr ->
                attr.setValue(attr.valueModelRef?.copy(newId))
                attr
            } }
            .map { objectDao.insertAttributes(it) }
            .ignoreElement()
            .andThen(updateParentIds(oldId, newId))
    }

    private fun updateParentIds(oldId: String, newId: String): Completable {
        // fromCallable defers the DAO call to subscription, so it cannot run before the attribute
        // rewrite in changeRefs.
        return Completable.fromCallable { objectDao.updateParentId(oldId, newId) }
    }

    companion object {
        /**
         * The three entity ids getIssueConditionFromIssue supports. Any other entity makes it
         * throw.
         */
        val entityIdList = listOf(
            EXECUTION_PREO_ISSUE_ENTITY_UUID,
            EXECUTION_RO_ISSUE_ENTITY_UUID,
            EXECUTION_IO_ISSUE_ENTITY_UUID,
        )
    }
}
