/*
 * Reads and changes the status of an issue's execution within one room, where the room is fixed by
 * the injected RoomInfo. Each status write first looks up the room's execution object for the
 * issue, then rewrites its three completion attributes and saves them through ObjectDao. The
 * completed and will-not-work paths also delete the issue's execution record and reset the shared
 * IssueExecutionProvider if it points at that issue. Reads combine the issue object with the same
 * execution lookup into an IssueDetalization. Public Rx methods subscribe on the io scheduler and
 * deliver results on the ui scheduler.
 */
package com.torvinix.data.service.room.issues

import com.torvinix.data.models.searchModels.ModelRef
import com.torvinix.data.service.preview.provider.IssueExecutionProvider
import com.torvinix.data.service.tasks.TaskContext
import com.torvinix.data.service.tasks.TaskType
import com.torvinix.data.service.uuids.COMPLETED_FOR_ISSUES_STATUS_OBJECT_UUID
import com.torvinix.data.service.uuids.COMPLETION_BY_EXECUTOR_FOR_ISSUE_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.CONFIRMATION_OF_ISSUE_COMPLETION_RESULTS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.DESCRIPTION_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.EXECUTION_IO_ISSUE_ENTITY_UUID
import com.torvinix.data.service.uuids.EXECUTION_RO_ISSUE_ENTITY_UUID
import com.torvinix.data.service.uuids.IO_ISSUE_OF_ROOM_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.NOT_KIRO_AND_RAD_SITUATION_OBJECT_UUID
import com.torvinix.data.service.uuids.PREO_TASK_ENTITY_UUID
import com.torvinix.data.service.uuids.RO_ISSUE_OF_ROOM_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.WILL_NOT_WORK_COMMENTARY_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.WILL_NOT_WORK_OBJECT_UUID
import com.torvinix.data.storage.database.dao.IssueExecutionDao
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import com.torvinix.data.storage.prefs.AppPrefsProvider
import com.torvinix.data.toothpick.qualifier.RoomInfoQualifier
import com.torvinix.domain.entity.rooms.IssueExecutionShort
import com.torvinix.domain.entity.rooms.detail.issue.detail.IssueDetalization
import com.torvinix.domain.entity.rooms.detail.issue.list.IssueExecution
import com.torvinix.domain.entity.rooms.list.RoomInfo
import com.torvinix.domain.repository.SurveyTypeFilterProvider
import com.torvinix.domain.repository.issues.IssueDetailedRepository
import com.torvinix.domain.system.SchedulersProvider

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single

import javax.inject.Inject

/**
 * Every lookup and write is scoped to roomInfo.uuid, so one instance only sees executions of the
 * room it was built for; issueExecutionProvider is shared state that isExecuting, currentExecution
 * and finalizeExecution all read.
 */
class IssueDetailedRepositoryImpl @Inject constructor(
    val objectDao: ObjectDao,
    @RoomInfoQualifier private val roomInfo: RoomInfo,
    private val scheduler: SchedulersProvider,
    private val issueExecutionProvider: IssueExecutionProvider,
    private val issueExecutionDao: IssueExecutionDao,
    private val taskContext: TaskContext,
    private val filter: SurveyTypeFilterProvider,
    private val prefs: AppPrefsProvider
) : IssueDetailedRepository {

    override fun setStatus(
        issueId: String,
        status: IssueDetalization.IssueStatus,
        comment: String
    ): Completable {
        // Each branch returns a cold Completable, so nothing touches the database until the caller
        // subscribes.
        val completable = when (status) {
            IssueDetalization.IssueStatus.NEW -> setStatusNew(issueId)
            IssueDetalization.IssueStatus.COMPLETED -> setStatusCompleted(issueId)
            IssueDetalization.IssueStatus.WILL_NOT_WORK -> setStatusWillNotWork(issueId, comment)
            // NONE is the status getIssue reports when no execution object exists, so it can be
            // shown but not written back.
            IssueDetalization.IssueStatus.NONE -> Completable.error(
                IllegalArgumentException(
                    "Can not set none status for issue completion"
                )
            )
        }

        return completable
            .subscribeOn(scheduler.io())
            .observeOn(scheduler.ui())
    }

    override fun userExecutePreoTask(): Observable<Boolean> {
        // Emits true at once when the survey type filter includes the PREO task entity; a false
        // value is filtered out, and the stream falls back to whether the current task type is
        // PREO.
        return filter
            .getType()
            .map { it.types.contains(PREO_TASK_ENTITY_UUID) }
            .filter { it }
            .switchIfEmpty(taskContext.getTaskType().map { it == TaskType.PREO })
            .subscribeOn(scheduler.io())
            .observeOn(scheduler.ui())
            .toObservable()
    }

    override fun isExecuting(issueId: String): Boolean {
        // Compares only the issue id held by the provider, so it is true for the same issue even
        // when that execution was started from another room.
        return issueExecutionProvider.value.issueId == issueId
    }

    // Execution object of the issue that belongs to the current room
    private fun getExecutionObject(issueId: String): Maybe<ObjectWithAttributeInfo> {
        // Both execution entity types and both room reference attributes are queried together, so
        // one call covers either kind of issue; an issue can have executions in several rooms, so
        // the mapper filter keeps the one tied to the current room.
        return objectDao.getObjectsOfTypeListReferencedTo(
                entityIds = listOf(EXECUTION_RO_ISSUE_ENTITY_UUID, EXECUTION_IO_ISSUE_ENTITY_UUID),
                attrRefIds = listOf(
                    RO_ISSUE_OF_ROOM_ATTRIBUTE_UUID,
                    IO_ISSUE_OF_ROOM_ATTRIBUTE_UUID
                ),
                referencedIds = listOf(issueId)
            )
            .flattenAsFlowable { it }
            .filter { IssueMapper.isExecutionForRoom(it, roomInfo.uuid) }
            .firstElement()
    }

    /**
     * If the room has no execution object, the Maybe is empty and the Completable finishes without
     * writing anything.
     */
    private fun setStatusNew(issueId: String): Completable {
        return getExecutionObject(issueId)
            .map {
                // All three completion attributes are cleared, which returns the execution to the
                // state that issueStatusFromExecution reports as NEW; the execution record is left
                // in place.
                it.setAttribute(CONFIRMATION_OF_ISSUE_COMPLETION_RESULTS_ATTRIBUTE_UUID, 8, null)
                it.setAttribute(WILL_NOT_WORK_COMMENTARY_ATTRIBUTE_UUID, 6, null)
                it.setAttribute(COMPLETION_BY_EXECUTOR_FOR_ISSUE_ATTRIBUTE_UUID, 8, null)
                // listOfNotNull drops attributes the object does not carry, so only attributes
                // that exist are inserted.
                listOfNotNull(
                    it.attrById(CONFIRMATION_OF_ISSUE_COMPLETION_RESULTS_ATTRIBUTE_UUID),
                    it.attrById(WILL_NOT_WORK_COMMENTARY_ATTRIBUTE_UUID),
                    it.attrById(COMPLETION_BY_EXECUTOR_FOR_ISSUE_ATTRIBUTE_UUID),
                )
            }
            .flatMapCompletable { attrs ->
                Completable.fromAction { objectDao.insertAttributes(attrs) }
            }
    }

    private fun setStatusCompleted(issueId: String): Completable {
        // Maybe.zip emits only when both sources emit, so without an execution object for this
        // room the Completable completes and no attributes are written.
        return Maybe.zip(
                getExecutionObject(issueId),
                getCompletedRef().toMaybe(),
            { execution, ref ->
                execution.setAttribute(CONFIRMATION_OF_ISSUE_COMPLETION_RESULTS_ATTRIBUTE_UUID, 8, null)
                execution.setAttribute(WILL_NOT_WORK_COMMENTARY_ATTRIBUTE_UUID, 6, null)
                // Marks the executor's result with a reference to the completed status object,
                // while the confirmation and will-not-work commentary are cleared.
                execution.setAttribute(COMPLETION_BY_EXECUTOR_FOR_ISSUE_ATTRIBUTE_UUID, 8, ref)
                // Runs inside the zip function, on the io scheduler, before the attributes below
                // are inserted; it deletes the execution record and may reset the provider.
                finalizeExecution(issueId)
                listOfNotNull(
                    execution.attrById(CONFIRMATION_OF_ISSUE_COMPLETION_RESULTS_ATTRIBUTE_UUID),
                    execution.attrById(WILL_NOT_WORK_COMMENTARY_ATTRIBUTE_UUID),
                    execution.attrById(COMPLETION_BY_EXECUTOR_FOR_ISSUE_ATTRIBUTE_UUID),
                )
            })
            .flatMapCompletable { attrs ->
                Completable.fromAction { objectDao.insertAttributes(attrs) }
            }
    }

    private fun getCompletedRef(): Single<ModelRef> {
        // Builds a ModelRef from the completed status object's id and name, which
        // setStatusCompleted stores as the executor completion value.
        return objectDao.getObjectById(COMPLETED_FOR_ISSUES_STATUS_OBJECT_UUID)
            .map {
                ModelRef(
                    id = it.id,
                    name = it.name,
                    ids = null
                )
            }
    }

    private fun setStatusWillNotWork(issueId: String, comment: String): Completable {
        // Follows the same pattern as setStatusCompleted, except the commentary attribute receives
        // the user's comment and the executor completion points to the will-not-work object.
        return Maybe.zip(
                getExecutionObject(issueId),
                getWillNotWorkRef().toMaybe(),
                { execution, ref ->
                    execution.setAttribute(WILL_NOT_WORK_COMMENTARY_ATTRIBUTE_UUID, 6, comment)
                    execution.setAttribute(CONFIRMATION_OF_ISSUE_COMPLETION_RESULTS_ATTRIBUTE_UUID, 8, null)
                    execution.setAttribute(COMPLETION_BY_EXECUTOR_FOR_ISSUE_ATTRIBUTE_UUID, 8, ref)
                    finalizeExecution(issueId)
                    listOfNotNull(
                        execution.attrById(CONFIRMATION_OF_ISSUE_COMPLETION_RESULTS_ATTRIBUTE_UUID),
                        execution.attrById(WILL_NOT_WORK_COMMENTARY_ATTRIBUTE_UUID),
                        execution.attrById(COMPLETION_BY_EXECUTOR_FOR_ISSUE_ATTRIBUTE_UUID),
                    )
                }
            )
            .flatMapCompletable { attrs ->
                Completable.fromAction { objectDao.insertAttributes(attrs) }
            }
    }

    private fun getWillNotWorkRef(): Single<ModelRef> {
        // Same as getCompletedRef but for the will-not-work object.
        return objectDao.getObjectById(WILL_NOT_WORK_OBJECT_UUID)
            .map {
                ModelRef(
                    id = it.id,
                    name = it.name,
                    ids = null
                )
            }
    }

    /**
     * Deletes the execution record keyed by current user, task, room and issue; when the room has
     * no task id, NOT_KIRO_AND_RAD_SITUATION_OBJECT_UUID is used as the task key, so records saved
     * under that key are matched.
     */
    private fun finalizeExecution(issueId: String) = issueExecutionDao.deleteIssueExecution(
        userId = prefs.getCurrentUser().id,
        taskId = roomInfo.taskId ?: NOT_KIRO_AND_RAD_SITUATION_OBJECT_UUID,
        roomId = roomInfo.uuid,
        issueId = issueId
    ).also {
        // The shared provider is reset only when it holds this issue, so finishing one issue does
        // not clear another issue that is still being executed.
        if (issueExecutionProvider.value.issueId == issueId) {
            issueExecutionProvider.setIssueExecution(IssueExecutionShort.empty())
        }
    }

    override fun getIssue(issueId: String): Observable<IssueDetalization> {
        // Single.zip needs both sources to emit, which is why getIssueExecution replaces a missing
        // execution with a placeholder instead of leaving it empty.
        return Single
            .zip(
                objectDao.getObjectWithAttributesById(issueId),
                getIssueExecution(issueId),
                { issue, execution -> issueDetalizationFromObjectAndExecutions(issue, execution) }
            )
            .toObservable()
            .subscribeOn(scheduler.io())
            .observeOn(scheduler.ui())
    }

    /**
     * Turns the optional execution object into a Single, using IssueExecution.notExist() when the
     * room has none.
     */
    private fun getIssueExecution(issueId: String): Single<IssueExecution> {
        return getExecutionObject(issueId)
            .map {
                IssueMapper.issueCompletionFromObjectWithAttributes(it)
            }
            .switchIfEmpty(Single.just(IssueExecution.notExist()))
    }

    private fun issueDetalizationFromObjectAndExecutions(
        obj: ObjectWithAttributeInfo,
        execution: IssueExecution,
    ): IssueDetalization {
        // With no execution, the issue is shown as NONE with empty commentaries; otherwise
        // statuses and comments come from the execution.
        return if (!execution.exists()) {
            getIssueForEmptyExecution(
                name = obj.objectEntity.name,
                id = obj.objectEntity.id,
                description = obj.attrById(DESCRIPTION_ATTRIBUTE_UUID)?.valueText ?: "-"
            )
        } else {
            getIssueFromExecution(
                name = obj.objectEntity.name,
                id = obj.objectEntity.id,
                description = obj.attrById(DESCRIPTION_ATTRIBUTE_UUID)?.valueText ?: "-",
                execution = execution,
            )
        }
    }

    private fun getIssueFromExecution(
        name: String,
        id: String,
        description: String,
        execution: IssueExecution
    ): IssueDetalization {
        // completionCreated is true only on this path, letting callers tell an issue that has an
        // execution object from one that has none.
        return IssueDetalization(
            name = name,
            uuid = id,
            status = issueStatusFromExecution(execution),
            approval = approvalStatusFromExecution(execution),
            rejectedCommentary = execution.approvalComment,
            willNotWorkCommentary = execution.willNotWorkComment,
            description = description,
            completionCreated = true
        )
    }

    private fun approvalStatusFromExecution(execution: IssueExecution): IssueDetalization.ApprovalStatus {
        // Maps the confirmation state to the approval value: DONE becomes APPROVED and REWORK
        // becomes REJECTED.
        return when (execution.approvalStatus) {
            IssueExecution.ApprovalCompletionStatus.NONE -> IssueDetalization.ApprovalStatus.NONE
            IssueExecution.ApprovalCompletionStatus.DONE -> IssueDetalization.ApprovalStatus.APPROVED
            IssueExecution.ApprovalCompletionStatus.REWORK -> IssueDetalization.ApprovalStatus.REJECTED
        }
    }

    private fun issueStatusFromExecution(execution: IssueExecution): IssueDetalization.IssueStatus {
        // Maps the executor's result to the issue status. An execution whose executor result is
        // unset is reported as NEW, which is also what setStatusNew produces.
        return when (execution.executorStatus) {
            IssueExecution.ExecutorCompletionStatus.NONE -> IssueDetalization.IssueStatus.NEW
            IssueExecution.ExecutorCompletionStatus.COMPLETED -> IssueDetalization.IssueStatus.COMPLETED
            IssueExecution.ExecutorCompletionStatus.WILL_NOT_WORK -> IssueDetalization.IssueStatus.WILL_NOT_WORK
        }
    }

    private fun getIssueForEmptyExecution(
        name: String,
        id: String,
        description: String
    ): IssueDetalization {
        // Used when the room has no execution object; both commentaries are empty strings rather
        // than null.
        return IssueDetalization(
            name = name,
            uuid = id,
            status = IssueDetalization.IssueStatus.NONE,
            approval = IssueDetalization.ApprovalStatus.NONE,
            rejectedCommentary = "",
            willNotWorkCommentary = "",
            description = description,
            completionCreated = false
        )
    }

    override fun currentExecution(): IssueExecutionShort {
        // Returns whatever the provider holds, including the empty value set by finalizeExecution.
        return issueExecutionProvider.value
    }
}
