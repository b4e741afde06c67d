/*
 * Settles completion conflicts for locally stored issue executions. It handles only executions
 * whose completion-by-executor attribute is flagged as updated, and fetches the server copy of
 * each one. solveCollisionsForCompletions streams the executions, solveForCompletion fetches and
 * maps the server object, and compareObjectsAndSolve compares the two copies. Its only effect is
 * to mark device attributes as not for sync in the DAO. Executions are handled concurrently
 * through flatMapCompletable, and an error from any of them fails the returned Completable.
 */
package com.torvinix.data.service.synchronization.collisions

import com.torvinix.data.server.ProtectedNetworkApi
import com.torvinix.data.service.uuids.COMPLETION_BY_EXECUTOR_FOR_ISSUE_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.CONFIRMATION_OF_ISSUE_COMPLETION_RESULTS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.WILL_NOT_WORK_COMMENTARY_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.NOT_APPROVED_REWORK_OBJECT_UUID
import com.torvinix.data.service.uuids.COMPLETED_FOR_ISSUES_STATUS_OBJECT_UUID
import com.torvinix.data.service.uuids.WILL_NOT_WORK_OBJECT_UUID
import com.torvinix.data.storage.database.DatabaseObjectMapper
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import com.torvinix.data.storage.database.relations.id

import io.reactivex.Completable

import javax.inject.Inject

class IssueCompletionCollisionSolver @Inject constructor(
    private val objectDao: ObjectDao,
    private val mapper: DatabaseObjectMapper,
    private val api: ProtectedNetworkApi
) {

    fun solveCollisionsForCompletions(): Completable {
        return objectDao.getAllIssueExecutions()
            .flattenAsFlowable { it }
            .filter { it.attrById(COMPLETION_BY_EXECUTOR_FOR_ISSUE_ATTRIBUTE_UUID)?.updated ?: false }
            .flatMapCompletable { solveForCompletion(it) }
    }

    private fun solveForCompletion(completionDevice: ObjectWithAttributeInfo): Completable {
        return api.getObject(completionDevice.id)
            .map { mapper.toObjectWithAttributes(it, null) }
            .flatMapCompletable { completionServer ->
                Completable.fromAction {
                    // The DAO writes run inside fromAction, so an exception they throw becomes an
                    // error of the Completable rather than escaping the stream.
                    compareObjectsAndSolve(completionDevice, completionServer)
                }
            }
    }

    private fun compareObjectsAndSolve(
        completionDevice: ObjectWithAttributeInfo,
        completionServer: ObjectWithAttributeInfo
    ) {
        val serverStatus = completionServer.attrById(
            COMPLETION_BY_EXECUTOR_FOR_ISSUE_ATTRIBUTE_UUID
        )?.referencedObjectId

        val approvalServer = completionServer.attrById(
            CONFIRMATION_OF_ISSUE_COMPLETION_RESULTS_ATTRIBUTE_UUID
        )?.referencedObjectId

        val deviceStatus = completionDevice.attrById(
            COMPLETION_BY_EXECUTOR_FOR_ISSUE_ATTRIBUTE_UUID
        )?.referencedObjectId

        // The status rules below apply only when the server approval is not the
        // rework-not-approved object; a missing approval (null) also passes this check.
        if (approvalServer != NOT_APPROVED_REWORK_OBJECT_UUID) {
            // A server status of completed means the local completion value is not sent.
            if (serverStatus == COMPLETED_FOR_ISSUES_STATUS_OBJECT_UUID) {
                objectDao.markAttributeNotForSync(
                    completionDevice.id,
                    COMPLETION_BY_EXECUTOR_FOR_ISSUE_ATTRIBUTE_UUID
                )
            }

            // A server status of will-not-work blocks the local value unless the device says
            // completed. For example, server will-not-work with device null is not synced, while
            // server will-not-work with device completed stays for sync.
            if (
                serverStatus == WILL_NOT_WORK_OBJECT_UUID
                && deviceStatus != COMPLETED_FOR_ISSUES_STATUS_OBJECT_UUID
            ) {
                objectDao.markAttributeNotForSync(
                    completionDevice.id,
                    COMPLETION_BY_EXECUTOR_FOR_ISSUE_ATTRIBUTE_UUID
                )
            }
        }

        // This runs whatever the approval is: a missing commentary attribute, or one with null
        // text, is never sent.
        if (completionDevice.attrById(WILL_NOT_WORK_COMMENTARY_ATTRIBUTE_UUID)?.valueText == null) {
            objectDao.markAttributeNotForSync(
                completionDevice.id,
                WILL_NOT_WORK_COMMENTARY_ATTRIBUTE_UUID
            )
        }
    }
}
