/*
 * Builds the issue list for one room. Issue objects come from the current task's issue collection
 * or from every object of an entity under the issue parent pattern, and only those linked to the
 * room are kept. They can then be narrowed by equipment, and each is paired with its execution
 * records in that room. Each pair passes the survey-type filter and then either the RO/IO filter
 * or the status filter, chosen by task type, before becoming a domain Issue. The injected RoomInfo
 * supplies the room and task ids used throughout, and public streams work on the io scheduler and
 * deliver on the ui scheduler.
 */
package com.torvinix.data.service.room.issues

import com.torvinix.data.service.ConstraintRepository
import com.torvinix.data.service.preview.provider.IssueExecutionProvider
import com.torvinix.data.service.room.IssueExistsAction
import com.torvinix.data.service.room.NotSavedChangesHolder
import com.torvinix.data.service.tasks.TaskContext
import com.torvinix.data.service.tasks.TaskType
import com.torvinix.data.service.uuids.COMPLETION_BY_EXECUTOR_FOR_ISSUE_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.CONFIRMATION_OF_ISSUE_COMPLETION_RESULTS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.EQUIPMENT_FOR_MEASUREMENTS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.EXECUTION_IO_ISSUE_ENTITY_UUID
import com.torvinix.data.service.uuids.EXECUTION_RO_ISSUE_ENTITY_UUID
import com.torvinix.data.service.uuids.ISSUES_OF_SURVEY_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ISSUE_PARENT_ENTITY_UUID
import com.torvinix.data.service.uuids.NOT_KIRO_AND_RAD_SITUATION_OBJECT_UUID
import com.torvinix.data.service.uuids.PREO_TASK_ENTITY_UUID
import com.torvinix.data.service.uuids.ROOMS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.APPROVED_OBJECT_UUID
import com.torvinix.data.service.uuids.COMPLETED_FOR_ISSUES_STATUS_OBJECT_UUID
import com.torvinix.data.service.uuids.NOT_APPROVED_REWORK_OBJECT_UUID
import com.torvinix.data.service.uuids.WILL_NOT_WORK_OBJECT_UUID
import com.torvinix.data.storage.database.dao.IssueExecutionDao
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.dao.PatternDao
import com.torvinix.data.storage.database.entity.IssueExecutionEntity
import com.torvinix.data.storage.database.entity.ObjectEntity
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import com.torvinix.data.storage.prefs.AppPrefsProvider
import com.torvinix.data.system.ResourceManager
import com.torvinix.data.toothpick.qualifier.RoomInfoQualifier
import com.torvinix.domain.entity.rooms.IssueExecutionShort
import com.torvinix.domain.entity.rooms.detail.issue.Issue
import com.torvinix.domain.entity.rooms.detail.issue.list.IssueExecution
import com.torvinix.domain.entity.rooms.detail.issue.list.IssueFilter
import com.torvinix.domain.entity.rooms.list.RoomInfo
import com.torvinix.domain.entity.tasks.list.EquipmentType
import com.torvinix.domain.repository.SurveyTypeFilterProvider
import com.torvinix.domain.repository.issues.IssueListRepository
import com.torvinix.domain.system.SchedulersProvider

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single

import java.util.Locale

import javax.inject.Inject

import kotlin.comparisons.compareBy

/**
 * Every dependency is injected; roomInfo, picked by RoomInfoQualifier, is the room whose issues
 * and executions are read by every query below.
 */
class IssueListRepositoryImpl @Inject constructor(
    private val scheduler: SchedulersProvider,
    private val objectDao: ObjectDao,
    private val patternDao: PatternDao,
    private val issueExecutionProvider: IssueExecutionProvider,
    @RoomInfoQualifier
    private val roomInfo: RoomInfo,
    private val taskContext: TaskContext,
    private val issueExecutionDao: IssueExecutionDao,
    private val constraintRepository: ConstraintRepository,
    private val resourceManager: ResourceManager,
    private val prefs: AppPrefsProvider,
    private val issueTypeProvider: IssueTypeProvider,
    private val issueExistsAction: IssueExistsAction,
    private val notSavedChangesHolder: NotSavedChangesHolder,
    private val surveyTypeFilterProvider: SurveyTypeFilterProvider
) : IssueListRepository {


    /**
     * Passes the provider's stream through with no scheduler change, so subscribers receive on
     * whatever thread the provider emits from.
     */
    override fun issueExecutionChanged(): Observable<IssueExecutionShort> {
        return issueExecutionProvider.issueExecutionChanges()
    }

    /**
     * Deferred: the id reaches notSavedChangesHolder only when the returned Completable is
     * subscribed.
     */
    override fun returnIssue(id: String): Completable {
        return Completable.fromAction {
            notSavedChangesHolder.returnIssue(id)
        }
    }

    /**
     * The survey filter answers true when its types include PREO_TASK_ENTITY_UUID; a false is
     * filtered out, leaving the source empty, and then the task context decides. For example,
     * survey types without PREO fall through to getTaskType(), giving true only for TaskType.PREO.
     * So true can come from either source, but false only from the task context.
     */
    override fun userExecutePreoTask(): Observable<Boolean> {
        return surveyTypeFilterProvider.getType()
            .map { survey ->
                survey.types.contains(PREO_TASK_ENTITY_UUID)
            }.filter { it }
            .switchIfEmpty(taskContext.getTaskType().map { it == TaskType.PREO })
            .toObservable()
            .subscribeOn(scheduler.io())
            .observeOn(scheduler.ui())
    }

    /**
     * Reads the current user's executions for this room under the room's task id, or under
     * NOT_KIRO_AND_RAD_SITUATION_OBJECT_UUID when taskId is null. Only the first execution is
     * used; an empty list completes without publishing anything.
     */
    override fun checkCurrentIssueExecution(): Completable {
        return issueExecutionDao.getIssueExecution(
            prefs.currentUser.id,
            roomInfo.taskId ?: NOT_KIRO_AND_RAD_SITUATION_OBJECT_UUID,
            roomInfo.uuid
        ).flattenAsFlowable { it }
            .firstElement()
            .flatMapCompletable {
                notifyHaveExecutionInfo(it)
            }
            .subscribeOn(scheduler.io())
            .observeOn(scheduler.ui())
    }

    /**
     * The issue type is resolved first, and only then is the short execution record built and
     * handed to the provider, inside fromCallable so it runs on subscription.
     */
    private fun notifyHaveExecutionInfo(execution: IssueExecutionEntity): Completable {
        return issueTypeProvider.getIssueType(execution.issueId)
            .flatMapCompletable { issueType ->
                Completable.fromCallable {
                    issueExecutionProvider.setIssueExecution(
                        IssueExecutionShort
                            (
                            execution.completionId,
                            execution.issueId,
                            execution.completionName,
                            issueType
                        )
                    )
                }
            }
    }

    /**
     * Deferred like returnIssue; the holder's deletedIssues set is what
     * issueFromObjectAndCompletions reads to mark an Issue as deleted.
     */
    override fun deleteIssue(id: String): Completable {
        return Completable.fromAction {
            notSavedChangesHolder.deleteIssue(id)
        }
    }

    override fun getIssues(
        equipment: EquipmentType,
        filter: IssueFilter.FilterType,
        preoFilter: IssueFilter.FilterType
    ): Observable<List<Issue>> {
        // zip waits for both the room's issue objects and every execution for the room, then gives
        // each issue only its own executions. Each pair next goes through the survey filter (false
        // drops it), gets the task type attached, passes filterByType and is mapped to an Issue.
        // Because flatMapMaybe and flatMap are used, the final list follows the order in which the
        // inner sources emit, not the order of the issue list.
        return Single.zip(
            getSortedIssueObjects(equipment),
            getExecutionProcesses()
        ) { issueObjects, executions ->
            issueObjects.map { issue ->
                Pair(issue, filterByIssueAndRoom(executions, issue.id, roomInfo.uuid))
            }
        }.flattenAsObservable { it }
            .flatMapMaybe { (issue, executions) ->
                surveyTypeFilterProvider.filterIssues(issue.entityId)
                    .filter { it }
                    .map { Pair(issue, executions) }
            }
            .flatMap { toIssueData(it) }
            .filter { (issue, executions, taskType) ->
                filterByType(issue, executions, filter, preoFilter, taskType)
            }
            .map { (obj, executions) ->
                issueFromObjectAndCompletions(obj, executions)
            }.toList()
            .toObservable()
            .subscribeOn(scheduler.io())
            .observeOn(scheduler.ui())
    }

    /**
     * Called once per issue, so the task type is requested again for every issue in the list.
     */
    private fun toIssueData(it: Pair<ObjectEntity, List<IssueExecution>>): Observable<IssueData> {
        return taskContext.getTaskType()
            .map { type -> IssueData(it.first, it.second, type) }
            .toObservable()
    }

    /**
     * Flattens the room's issue objects, drops those not matching the chosen equipment, and
     * gathers the rest back into one Single list.
     */
    private fun getSortedIssueObjects(equipment: EquipmentType) =
        getIssueObjects()
            .flattenAsFlowable { it }
            .let { flow -> filterByEquipment(flow, equipment) }
            .toList()

    /**
     * Keeps only executions whose issue id and room id both match; an issue with none gets an
     * empty list, which the status checks below treat as a case of its own.
     */
    private fun filterByIssueAndRoom(
        executions: List<IssueExecution>,
        issueId: String,
        roomId: String
    ) = executions.filter {
        it.issueId == issueId
                && it.roomId == roomId
    }

    private fun filterByEquipment(
        objects: Flowable<ObjectEntity>,
        equipment: EquipmentType
    ): Flowable<ObjectEntity> {
        // An empty equipment uuid turns the filter off and every issue passes.
        return if (equipment.uuid.isEmpty()) {
            objects
        } else {
            // Otherwise an issue stays only if its equipment collection holds an entry whose refId
            // equals the chosen uuid; an issue with no match emits nothing and drops out.
            objects
                .flatMap { issueObject ->
                    objectDao.getCollectionByObjectIdAndAttributeId(
                        issueObject.id,
                        EQUIPMENT_FOR_MEASUREMENTS_ATTRIBUTE_UUID
                    )
                        .filter { list -> list.any { it.refId == equipment.uuid } }
                        .map { issueObject }
                        .toFlowable()
                }
        }
    }

    /**
     * Loads the objects allowed for the equipment attribute under the issue parent entity. Names
     * are upper-cased in the default locale and sorted by that upper-cased name, so "pump" and
     * "Anemometer" come out as "ANEMOMETER", "PUMP".
     */
    override fun loadEquipments(): Observable<List<EquipmentType>> {
        return constraintRepository.getConstraintObjectsForAttribute(
            EQUIPMENT_FOR_MEASUREMENTS_ATTRIBUTE_UUID, ISSUE_PARENT_ENTITY_UUID
        ).flattenAsObservable { it }
            .map {
                EquipmentType(it.name.toUpperCase(Locale.getDefault()), it.id)
            }.sorted(compareBy { it.name })
            .toList()
            .toObservable()
            .subscribeOn(scheduler.io())
            .observeOn(scheduler.ui())
    }


    /**
     * In PREO tasks only prefoFilter is applied: RO or IO keeps issues of that type, and any other
     * value keeps all. In other tasks only the status filter on executions applies, and values
     * other than the three listed keep all.
     */
    private fun filterByType(
        issue: ObjectEntity,
        executions: List<IssueExecution>,
        type: IssueFilter.FilterType,
        prefoFilter: IssueFilter.FilterType,
        taskType: TaskType
    ): Boolean {
        val issueType = issueTypeProvider.mapToIssueType(issue.entityId)
        return if (taskType == TaskType.PREO) {
            when (prefoFilter) {
                IssueFilter.FilterType.RO -> issueType == Issue.IssueType.RO
                IssueFilter.FilterType.IO -> issueType == Issue.IssueType.IO
                else -> true
            }
        } else
            when (type) {
                IssueFilter.FilterType.IN_WORK -> isInWork(executions)
                IssueFilter.FilterType.NOT_COMPLETED -> isNotWork(executions)
                IssueFilter.FilterType.COMPLETED -> isCompleted(executions)
                else -> true
        }
    }

    /**
     * Passes with no executions, or when every execution has approval NONE or REWORK; executor
     * status is not looked at. Example: approvals [NONE, REWORK] give true, [NONE, DONE] give
     * false.
     */
    private fun isInWork(executions: List<IssueExecution>): Boolean {
        //не завершено и не принято
        return executions.isEmpty()
                || executions
            .all {
                it.approvalStatus == IssueExecution.ApprovalCompletionStatus.NONE
                        || if (it.approvalStatus == IssueExecution.ApprovalCompletionStatus.REWORK) {
                    true
                } else false
            }
    }

    /**
     * Passes with no executions, or when every execution was sent back for REWORK or has neither
     * approval nor executor status. Example: approval NONE with executor COMPLETED fails, so that
     * issue is left out of NOT_COMPLETED.
     */
    private fun isNotWork(executions: List<IssueExecution>): Boolean {
        return executions.isEmpty() ||
                executions.all {
                    it.approvalStatus == IssueExecution.ApprovalCompletionStatus.REWORK
                            || (it.approvalStatus == IssueExecution.ApprovalCompletionStatus.NONE
                            && it.executorStatus == IssueExecution.ExecutorCompletionStatus.NONE)
                }
    }

    /**
     * Needs at least one execution, and every one must be unapproved (NONE) and marked COMPLETED
     * or WILL_NOT_WORK by the executor. An issue with any DONE approval matches none of IN_WORK,
     * NOT_COMPLETED or COMPLETED, while an issue with no executions matches both IN_WORK and
     * NOT_COMPLETED.
     */
    private fun isCompleted(executions: List<IssueExecution>): Boolean {
        return executions.isNotEmpty() && executions.all {
            it.approvalStatus == IssueExecution.ApprovalCompletionStatus.NONE
                    &&
                    (
                            (it.executorStatus == IssueExecution.ExecutorCompletionStatus.COMPLETED)
                                    ||
                                    (it.executorStatus == IssueExecution.ExecutorCompletionStatus.WILL_NOT_WORK)
                            )
        }
    }

    private fun issueFromObjectAndCompletions(
        obj: ObjectEntity,
        executions: List<IssueExecution>
    ): Issue {
        // Only executor statuses count here, and approval is ignored. All COMPLETED gives
        // COMPLETED, all WILL_NOT_WORK gives REJECTED, and a mix or an empty list gives NONE, so
        // [COMPLETED, WILL_NOT_WORK] shows as NONE.
        val status = when {
            executions.isNotEmpty() && executions.all { it.executorStatus == IssueExecution.ExecutorCompletionStatus.COMPLETED } -> Issue.IssueStatus.COMPLETED
            executions.isNotEmpty() && executions.all { it.executorStatus == IssueExecution.ExecutorCompletionStatus.WILL_NOT_WORK } -> Issue.IssueStatus.REJECTED
            else -> Issue.IssueStatus.NONE
        }
        return Issue(
            obj.id,
            status,
            notSavedChangesHolder.deletedIssues.contains(obj.id),
            obj.name,
            issueTypeProvider.mapToIssueType(obj.entityId)
        )
    }

    /**
     * Each id is loaded with its attributes and collections so isForRoom can read the ROOMS
     * collection; objects not linked to this room are dropped.
     */
    private fun getIssueObjects(): Single<List<ObjectEntity>> {
        return getIssueIds()
            .flattenAsFlowable { it }
            .flatMap {
                objectDao.getObjectWithAttributesWithCollectionsById(it).toFlowable()
            }
            .filter { isForRoom(it) }
            .map { it.objectEntity }
            .toList()
    }

    /**
     * PREO tasks, and rooms without a non-blank task id, take issues from every issue-child
     * entity; otherwise the task's own issue collection decides which issues exist.
     */
    private fun getIssueIds(): Single<List<String>> {
        return taskContext.getTaskType()
            .flatMap { type ->
                val taskId = roomInfo.taskId
                if (type == TaskType.PREO ||taskId == null || taskId.isNullOrBlank())
                    getIssueObjectsForRoom()
                else
                    getIssueObjectsForRoomAndTask(taskId)
            }

    }

    /**
     * Takes the refIds of the task's ISSUES_OF_SURVEY collection; a missing attribute or
     * collection gives an empty list, and getIssues then returns an empty list.
     */
    private fun getIssueObjectsForRoomAndTask(taskId: String): Single<List<String>> {
        return objectDao.getObjectWithAttributesWithCollectionsById(taskId)
            .map {
                it.attrById(ISSUES_OF_SURVEY_ATTRIBUTE_UUID)?.collection?.map { it.refId }
                    ?: listOf()
            }
    }

    /**
     * For each child pattern of ISSUE_PARENT_ENTITY_UUID, collects the ids of objects of that
     * entity and flattens them into one list. These ids are not yet limited to the room;
     * getIssueObjects applies isForRoom afterwards.
     */
    private fun getIssueObjectsForRoom(): Single<List<String>> =
        patternDao.findChildrenOf(ISSUE_PARENT_ENTITY_UUID)
            .flattenAsFlowable { it }
            .map { it.id }
            .flatMap { objectDao.getObjectsIdsByEntityId(it).toFlowable() }
            .flatMapIterable { it }
            .toList()

    /**
     * True only if the ROOMS collection has an entry that references this room and is not marked
     * deletedOnServer; with no such attribute the issue is not for the room.
     */
    private fun isForRoom(issue: ObjectWithAttributeInfo): Boolean {
        return issue.attrById(ROOMS_ATTRIBUTE_UUID)?.collection
            ?.any { it.refId == roomInfo.uuid && !it.deletedOnServer } ?: false
    }

    private fun getExecutionProcesses(): Single<List<IssueExecution>> {
        // Merges the RO and IO execution objects into one stream and keeps those whose ROOM
        // attribute points to this room. After conversion it drops those whose issue id came out
        // empty, so they never attach to an issue.
        return Single.merge(
            objectDao.getObjectsWithAttributesByEntityId(EXECUTION_RO_ISSUE_ENTITY_UUID),
            objectDao.getObjectsWithAttributesByEntityId(EXECUTION_IO_ISSUE_ENTITY_UUID)
        ).flatMapIterable { it }
            .filter { executionProcess ->
                isExecutionForRoom(executionProcess)
            }
            .map { issueExecutionFromObjectWithAttributes(it) }
            .filter { issueExecution ->
                issueExecution.issueId.isNotEmpty()
            }
            .toList()
    }

    private fun isExecutionForRoom(completion: ObjectWithAttributeInfo): Boolean {
        // Compares the room reference of the execution with the current room uuid.
        return roomInfo.uuid == completion.attrById(ROOM_ATTRIBUTE_UUID)?.referencedObjectId
    }

    /**
     * A missing executor, approval or room reference becomes an empty string; the mappers below
     * turn an empty status id into NONE.
     */
    private fun issueExecutionFromObjectWithAttributes(obj: ObjectWithAttributeInfo): IssueExecution {
        val id = obj.objectEntity.id
        val issueId = obj.issueIdFromCompletion()
        val executorStatus =
            obj.attrById(COMPLETION_BY_EXECUTOR_FOR_ISSUE_ATTRIBUTE_UUID)?.referencedObjectId ?: ""
        val approvalStatus =
            obj.attrById(CONFIRMATION_OF_ISSUE_COMPLETION_RESULTS_ATTRIBUTE_UUID)?.referencedObjectId
                ?: ""
        val roomId = obj.attrById(ROOM_ATTRIBUTE_UUID)?.referencedObjectId ?: ""
        return IssueExecution(
            id,
            issueId,
            roomId,
            executorStatusFromRefId(executorStatus),
            approvalStatusFromRefId(approvalStatus)
        )
    }

    /**
     * Any id other than the two known status objects, the empty string included, maps to NONE.
     */
    private fun executorStatusFromRefId(id: String): IssueExecution.ExecutorCompletionStatus {
        return when (id) {
            COMPLETED_FOR_ISSUES_STATUS_OBJECT_UUID -> IssueExecution.ExecutorCompletionStatus.COMPLETED
            WILL_NOT_WORK_OBJECT_UUID -> IssueExecution.ExecutorCompletionStatus.WILL_NOT_WORK
            else -> IssueExecution.ExecutorCompletionStatus.NONE
        }
    }

    /**
     * Same fallback as the executor mapping: unknown or empty ids count as no approval decision.
     */
    private fun approvalStatusFromRefId(id: String): IssueExecution.ApprovalCompletionStatus {
        return when (id) {
            NOT_APPROVED_REWORK_OBJECT_UUID -> IssueExecution.ApprovalCompletionStatus.REWORK
            APPROVED_OBJECT_UUID -> IssueExecution.ApprovalCompletionStatus.DONE
            else -> IssueExecution.ApprovalCompletionStatus.NONE
        }
    }

    override fun notifyIssuesExists(isExists: Boolean) {
        // Forwarded as is, with no scheduler change.
        issueExistsAction.notifyIssuesExists(isExists)
    }

    /**
     * Carries one issue, its room executions and the task type through a single emission;
     * getIssues destructures it by position, so the order of the components matters.
     */
    data class IssueData(
        val issue: ObjectEntity,
        val executions: List<IssueExecution>,
        val taskType: TaskType
    )


}
