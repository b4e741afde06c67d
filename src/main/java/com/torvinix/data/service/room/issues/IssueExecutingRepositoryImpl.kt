/*
 * Starts work on an issue in the current room by finding or creating its execution object,
 * resetting its completion fields and publishing a short summary of it. When the old status is
 * NONE, a new execution is first created under a year / month / day folder chain. The room's
 * execution then has three result attributes cleared, and its id is read. Its display name comes
 * from the issue reference attribute and is paired with the issue type. The summary is written to
 * the execution table and handed to the execution provider before the id is emitted, with the
 * injected RoomInfo scoping every lookup and insert.
 */
package com.torvinix.data.service.room.issues

import com.torvinix.data.R
import com.torvinix.data.models.searchModels.ModelRef
import com.torvinix.data.service.preview.provider.IssueExecutionProvider
import com.torvinix.data.service.uuids.COMPLETION_BY_EXECUTOR_FOR_ISSUE_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.CONFIRMATION_OF_ISSUE_COMPLETION_RESULTS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.IO_ISSUE_OF_ROOM_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.PREO_TASK_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RO_ISSUE_OF_ROOM_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.WILL_NOT_WORK_COMMENTARY_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.EXECUTION_IO_ISSUE_ENTITY_UUID
import com.torvinix.data.service.uuids.EXECUTION_PREO_ISSUE_ENTITY_UUID
import com.torvinix.data.service.uuids.EXECUTION_RO_ISSUE_ENTITY_UUID
import com.torvinix.data.service.uuids.FOLDER_ENTITY_UUID
import com.torvinix.data.service.uuids.ISSUE_RO_ENTITY_UUID
import com.torvinix.data.service.uuids.COMPLETIONS_FOLDER_OBJECT_UUID
import com.torvinix.data.service.uuids.NOT_KIRO_AND_RAD_SITUATION_OBJECT_UUID
import com.torvinix.data.storage.database.dao.IssueExecutionDao
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.entity.IssueExecutionEntity
import com.torvinix.data.storage.database.entity.ObjectEntity
import com.torvinix.data.storage.database.exception.AttributeTypeCastException
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import com.torvinix.data.storage.prefs.AppPrefsProvider
import com.torvinix.data.system.ResourceManager
import com.torvinix.data.toothpick.qualifier.RoomInfoQualifier
import com.torvinix.domain.entity.rooms.IssueExecutionShort
import com.torvinix.domain.entity.rooms.detail.issue.detail.IssueDetalization.IssueStatus
import com.torvinix.domain.entity.rooms.list.RoomInfo
import com.torvinix.domain.repository.issues.IssueExecutingRepository
import com.torvinix.domain.system.SchedulersProvider

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

import java.util.UUID

import javax.inject.Inject

import org.joda.time.DateTime

/**
 * All state is injected and read-only; roomInfo fixes which room every lookup, created execution
 * and saved row belongs to, so one instance serves one room.
 */
class IssueExecutingRepositoryImpl @Inject constructor(
    private val objectDao: ObjectDao,
    @RoomInfoQualifier private val roomInfo: RoomInfo,
    private val scheduler: SchedulersProvider,
    private val resourceManager: ResourceManager,
    private val issueExecutionProvider: IssueExecutionProvider,
    private val issueExecutionDao: IssueExecutionDao,
    private val issueTypeProvider: IssueTypeProvider,
    private val prefs: AppPrefsProvider,
) : IssueExecutingRepository {

    /**
     * Emits the execution id once, or an error from any step; the work is subscribed on the io
     * scheduler and results are delivered on the ui scheduler.
     */
    override fun startExecuting(issueId: String, oldStatus: IssueStatus): Observable<String> {
        return startExecutingReal(issueId, oldStatus)
            .toObservable()
            .subscribeOn(scheduler.io())
            .observeOn(scheduler.ui())
    }

    /**
     * Chains creation or reuse of the execution, then the name lookup and the issue type lookup,
     * so the summary object is complete before it is stored.
     */
    private fun startExecutingReal(
        issueId: String,
        oldStatus: IssueStatus
    ): Single<String> {
        // Each flatMap needs the previous result: the name is read from the execution object by
        // its id, and the type by the issue id.
        return startExecutingFromStatus(issueId, oldStatus)
            .flatMap { executionId ->
                getIssueExecutionName(executionId).flatMap { executionName ->
                    issueTypeProvider.getIssueType(issueId)
                        .map { issueType ->
                            IssueExecutionShort(
                                id = executionId,
                                issueId = issueId,
                                name = executionName,
                                issueType = issueType
                            )
                        }
                }
            }
            .doOnSuccess { issueExecution ->
                saveIssueExecutionToDB(issueExecution)
                // This runs in doOnSuccess, before the observeOn hop, so the DAO insert and the
                // provider update happen on the upstream thread and before the subscriber receives
                // the id.
                issueExecutionProvider.setIssueExecution(issueExecution)
            }
            .map {
                // Only the execution id leaves the chain; the full summary stays available through
                // the provider and the table row.
                it.id
            }
    }

    /**
     * Builds the execution table row from the current user, the room and the summary; when the
     * room has no task id, taskId falls back to the NOT_KIRO_AND_RAD_SITUATION_OBJECT_UUID
     * constant.
     */
    private fun saveIssueExecutionToDB(execution: IssueExecutionShort) {
        val issueExecutionEntity = IssueExecutionEntity(
            userId = prefs.getCurrentUser().id,
            taskId = roomInfo.taskId ?: NOT_KIRO_AND_RAD_SITUATION_OBJECT_UUID,
            roomId = roomInfo.uuid,
            issueId = execution.issueId,
            completionId = execution.id,
            completionName = execution.name
        )
        issueExecutionDao.insertIssueExecutionEntity(issueExecutionEntity)
    }

    /**
     * Reads the name of the ModelRef held in the issue reference attribute of the execution, or an
     * empty string when that attribute is absent or its ref is null.
     */
    private fun getIssueExecutionName(executionId: String): Single<String> {
        return objectDao.getObjectWithAttributesById(executionId)
            .map {
                // The attribute id depends on the execution's entity type, so IO, RO and PREO
                // executions each read their own issue reference attribute.
                val attr = it.attrById(getSubTaskAttributeId(it))
                return@map if (attr != null) {
                    try {
                        // Whatever the type selects is cast to ModelRef?; any non-null value that
                        // is not a ModelRef, including the empty string picked for an unknown
                        // type, fails the cast and surfaces as AttributeTypeCastException.
                        val ref = when (attr.type) {
                            1 -> attr.valueNumber
                            2 -> attr.valueString
                            3 -> attr.valueDate
                            4 -> attr.valueTime
                            5 -> attr.valueDateTime
                            6 -> attr.valueText
                            7 -> attr.valueFile
                            8 -> attr.valueModelRef
                            9 -> attr.collection
                            10 -> attr.collection
                            else -> ""
                        } as ModelRef?
                        ref?.name ?: ""
                    } catch (e: ClassCastException) {
                        throw AttributeTypeCastException()
                    }
                } else ""
            }
    }

    /**
     * Maps the execution entity type to the attribute that links it to its issue; an unrecognised
     * type yields an empty id.
     */
    private fun getSubTaskAttributeId(objectEntity: ObjectWithAttributeInfo): String {
        return when (objectEntity.objectEntity.entityId) {
            EXECUTION_IO_ISSUE_ENTITY_UUID -> IO_ISSUE_OF_ROOM_ATTRIBUTE_UUID
            EXECUTION_RO_ISSUE_ENTITY_UUID -> RO_ISSUE_OF_ROOM_ATTRIBUTE_UUID
            EXECUTION_PREO_ISSUE_ENTITY_UUID -> PREO_TASK_ATTRIBUTE_UUID
            else -> ""
        }
    }

    /**
     * The creation step always completes before the existing-execution path is subscribed, so an
     * execution inserted for a NONE issue is found by the later lookup.
     */
    private fun startExecutingFromStatus(
        issueId: String,
        oldStatus: IssueStatus
    ): Single<String> {
        return createExecutionIfStatusNone(issueId, oldStatus)
            .andThen(startExecutingWithExistsExecution(issueId))
    }

    /**
     * The filter turns the status into a Maybe, so any status other than NONE completes at once
     * without touching the database.
     */
    private fun createExecutionIfStatusNone(issueId: String, oldStatus: IssueStatus) =
        Single.just(oldStatus)
            .filter { it == IssueStatus.NONE }
            .flatMapCompletable {
                val issue = objectDao.getObjectById(issueId)
                val time = DateTime.now()
                // The issue object and the day folder id are fetched together, and only then is
                // the execution built and inserted with its attributes.
                Single.zip(
                    issue, getFolderId(time)
                ) { issue, folderId ->
                    createExecution(issue, folderId, roomInfo)
                }.flatMapCompletable {
                    Completable.fromAction {
                        objectDao.insertObjectWithAttributes(it)
                    }
                }
            }

    /**
     * Clears the result fields first, then looks the execution up again to return its object id.
     */
    private fun startExecutingWithExistsExecution(issueId: String): Single<String> {
        return setStatusNew(issueId)
            .andThen(getExecution(issueId))
            .map {
                it.objectEntity.id
            }
    }

    /**
     * Sets the confirmation, will-not-work commentary and executor completion attributes to null
     * on the room's execution, then persists them as one batch.
     */
    private fun setStatusNew(issueId: String): Completable {
        return getExecution(issueId)
            .map {
                it.setAttribute(
                    CONFIRMATION_OF_ISSUE_COMPLETION_RESULTS_ATTRIBUTE_UUID,
                    8,
                    null
                )
                it.setAttribute(WILL_NOT_WORK_COMMENTARY_ATTRIBUTE_UUID, 6, null)
                it.setAttribute(
                    COMPLETION_BY_EXECUTOR_FOR_ISSUE_ATTRIBUTE_UUID,
                    8,
                    null
                )
                // listOfNotNull keeps only the attributes the object actually returns, so
                // insertAttributes never receives a null entry.
                listOfNotNull(
                    it.attrById(CONFIRMATION_OF_ISSUE_COMPLETION_RESULTS_ATTRIBUTE_UUID),
                    it.attrById(WILL_NOT_WORK_COMMENTARY_ATTRIBUTE_UUID),
                    it.attrById(COMPLETION_BY_EXECUTOR_FOR_ISSUE_ATTRIBUTE_UUID)
                )
            }
            .flatMapCompletable {
                Completable.fromAction { objectDao.insertAttributes(it) }
            }
    }

    /**
     * Finds RO or IO executions that reference the issue and keeps the first that belongs to this
     * room; with no match firstOrError fails the chain with NoSuchElementException.
     */
    private fun getExecution(issueId: String): Single<ObjectWithAttributeInfo> {
        return objectDao.getObjectsOfTypeListReferencedTo(
            listOf(EXECUTION_RO_ISSUE_ENTITY_UUID, EXECUTION_IO_ISSUE_ENTITY_UUID),
            listOf(RO_ISSUE_OF_ROOM_ATTRIBUTE_UUID, IO_ISSUE_OF_ROOM_ATTRIBUTE_UUID),
            listOf(issueId)
        )
            .flattenAsFlowable { it }
            .filter {
                IssueMapper.isExecutionForRoom(it, roomInfo.uuid)
            }
            .firstOrError()
    }

    // Resolves (or creates) the completions folder chain: year / month / day.
    private fun getFolderId(time: DateTime): Single<String> {
        // Each level takes the previous folder id as its parent, so the day folder ends up under
        // the month folder, which sits under the year folder in the completions folder.
        return Single.just(COMPLETIONS_FOLDER_OBJECT_UUID)
            .flatMap {
                getFolderId(it, time.toString("yyyy"))
            }
            .flatMap {
                getFolderIdForNameAndEntityAndParent(it, monthName(time))
            }
            .flatMap {
                // The day folder is named with the full date in dd.MM.yyyy form, while the year
                // folder uses yyyy alone.
                val fullDate = time.toString("dd.MM.yyyy")
                getFolderIdForNameAndEntityAndParent(
                    it,
                    fullDate
                )
            }
    }

    /**
     * The year folder is matched by name, folder type and parent, so only a year folder under the
     * completions folder is reused; otherwise one is created there.
     */
    private fun getFolderId(parentFolderId: String, folderName: String): Single<String> {
        return objectDao.getObjectIdsForNameAndEntityAndParent(folderName, FOLDER_ENTITY_UUID, parentFolderId)
            .flattenAsFlowable { it }
            .firstElement()
            .switchIfEmpty(
                createFolder(
                    name = folderName,
                    parentId = parentFolderId
                )
            )
    }

    /**
     * Reuses the first folder with this name and folder type under the given parent; createFolder
     * runs only when the query finds none, because switchIfEmpty subscribes the fallback only on
     * empty.
     */
    private fun getFolderIdForNameAndEntityAndParent(
        parentFolderId: String,
        folderName: String
    ): Single<String> {
        return objectDao.getObjectIdsForNameAndEntityAndParent(
            folderName,
            FOLDER_ENTITY_UUID,
            parentFolderId
        )
            .flattenAsFlowable { it }
            .firstElement()
            .switchIfEmpty(
                createFolder(
                    name = folderName,
                    parentId = parentFolderId
                )
            )
    }

    /**
     * Joins the localised month name, " - " and the four-digit year, so one month folder per year
     * is distinct; monthOfYear is 1 to 12, so the else branch serves month 12.
     */
    private fun monthName(time: DateTime): String {
        return StringBuilder()
            .append(
                when (time.monthOfYear) {
                    1 -> resourceManager.getString(R.string.januaryFolderName)
                    2 -> resourceManager.getString(R.string.februaryFolderName)
                    3 -> resourceManager.getString(R.string.marchFolderName)
                    4 -> resourceManager.getString(R.string.aprilFolderName)
                    5 -> resourceManager.getString(R.string.mayFolderName)
                    6 -> resourceManager.getString(R.string.juneFolderName)
                    7 -> resourceManager.getString(R.string.julyFolderName)
                    8 -> resourceManager.getString(R.string.augustFolderName)
                    9 -> resourceManager.getString(R.string.septemberFolderName)
                    10 -> resourceManager.getString(R.string.octoberFolderName)
                    11 -> resourceManager.getString(R.string.novemberFolderName)
                    else -> resourceManager.getString(R.string.decemberFolderName)
                }
            )
            .append(" - ")
            .append(time.toString("yyyy"))
            .toString()
    }

    /**
     * Builds a new execution in memory with a fresh random id, a name of the issue name plus
     * today's date, and links to the room and the issue; the caller inserts it.
     */
    private fun createExecution(
        issue: ObjectEntity,
        folderId: String,
        roomInfo: RoomInfo
    ): ObjectWithAttributeInfo {
        val executionId = UUID.randomUUID().toString()
        // The name is the issue name, a space and the date in dd.MM.yyyy form, matching the day
        // folder pattern.
        val executionName = "${issue.name} ${DateTime.now().toString("dd.MM.yyyy")}"
        val entityId = getExecutionEntityIdForIssue(issue)

        val execution =
            ObjectWithAttributeInfo(
                ObjectEntity(
                    id = executionId,
                    name = executionName,
                    parentId = folderId,
                    entityId = entityId,
                    created = true
                )
            )
                .apply {
                    // Attributes start empty so the two setAttribute calls below define the only
                    // attributes of the new object.
                    attributes = emptyList()
                }
        // Type 8 is the code that getIssueExecutionName reads through valueModelRef, so both links
        // are stored as ModelRef values.
        execution.setAttribute(
            ROOM_ATTRIBUTE_UUID,
            8,
            getRoomModelRef(roomInfo)
        )
        // The issue link uses the RO or IO attribute that matches the issue type, the same
        // attribute getExecution later searches by.
        execution.setAttribute(
            getIssueExecutionAttributeIdForIssue(issue),
            8,
            getIssueModelRef(issue)
        )
        return execution
    }

    /**
     * Only RO issues map to the RO execution type; every other issue type becomes an IO execution.
     */
    private fun getExecutionEntityIdForIssue(issue: ObjectEntity): String {
        return if (issue.entityId == ISSUE_RO_ENTITY_UUID)
            EXECUTION_RO_ISSUE_ENTITY_UUID
        else EXECUTION_IO_ISSUE_ENTITY_UUID
    }

    /**
     * Kept in step with getExecutionEntityIdForIssue so the entity type and its issue link
     * attribute always agree.
     */
    private fun getIssueExecutionAttributeIdForIssue(issue: ObjectEntity): String {
        return if (issue.entityId == ISSUE_RO_ENTITY_UUID)
            RO_ISSUE_OF_ROOM_ATTRIBUTE_UUID
        else IO_ISSUE_OF_ROOM_ATTRIBUTE_UUID
    }

    /**
     * The room ref carries the room uuid and name with a null third field, the same shape used for
     * the issue ref.
     */
    private fun getRoomModelRef(roomInfo: RoomInfo): ModelRef {
        return ModelRef(roomInfo.uuid, roomInfo.name, null)
    }

    private fun getIssueModelRef(issue: ObjectEntity): ModelRef {
        return ModelRef(issue.id, issue.name, null)
    }

    /**
     * fromCallable defers the insert until subscription, so building this Single as a fallback
     * creates no folder unless the lookup came back empty.
     */
    private fun createFolder(name: String, parentId: String): Single<String> {
        return Single.fromCallable {
            val folderId = UUID.randomUUID().toString()
            val folder = ObjectEntity(
                id = folderId,
                name = name,
                parentId = parentId,
                entityId = FOLDER_ENTITY_UUID,
                created = true
            )
            // The folder row is inserted before its id is returned, so the next level can use it
            // as its parent.
            objectDao.insert(folder)
            folder.id
        }
    }
}
