/*
 * Reads and changes the completion state of the room's PREO execution and links survey data and
 * the current user to it. Reading status never creates an execution. Closing first marks the room
 * links of held deleted issues as deleted. It then gets or creates the execution and survey data,
 * writes completion, the survey link and the executor, and only then clears NotSavedChangesHolder.
 * Resuming writes a completion attribute with no status object.
 */
package com.torvinix.data.service.room

import com.torvinix.data.R
import com.torvinix.data.models.SurveyType
import com.torvinix.data.models.searchModels.ModelRef
import com.torvinix.data.service.uuids.COMPLETED_FOR_ISSUES_STATUS_OBJECT_UUID
import com.torvinix.data.service.uuids.COMPLETION_BY_EXECUTOR_FOR_ISSUE_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.EXECUTORS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOMS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_SURVEYS_ATTRIBUTE_UUID
import com.torvinix.data.storage.database.dao.CollectionDao
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.entity.AttributeInfoEntity
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import com.torvinix.data.storage.database.relations.createAttribute
import com.torvinix.data.storage.database.repository.synchronization.CollectionRepository
import com.torvinix.data.storage.prefs.AppPrefsProvider
import com.torvinix.data.system.ResourceManager
import com.torvinix.data.toothpick.qualifier.RoomInfoQualifier
import com.torvinix.domain.entity.rooms.list.RoomInfo
import com.torvinix.domain.repository.issues.PreoTaskStatus
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import javax.inject.Inject

class PreoTaskRepository @Inject constructor(
        private val preoExecutionProvider: PreoExecutionProvider,
        private val surveyDataProvider: SurveyDataProvider,
        private val collectionDao: CollectionDao,
        private val collectionRepository: CollectionRepository,
        private val notSavedChangesHolder: NotSavedChangesHolder,
        private val objectDao: ObjectDao,
        private val resourceManager: ResourceManager,
        private val appPrefs: AppPrefsProvider,
        @RoomInfoQualifier private val roomInfo: RoomInfo
) {

    /**
     * Emits one status and completes; if no execution is found it emits NOT_COMPLETED.
     */
    fun getPreoTaskStatus(): Observable<PreoTaskStatus> =
            preoExecutionProvider.tryGetPREOExecution()
                    .map { preoExecution ->
                        val preoAttribute =
                                preoExecution.attrById(COMPLETION_BY_EXECUTOR_FOR_ISSUE_ATTRIBUTE_UUID)
                        preoTaskStatusFromAttribute(preoAttribute)
                    }
                    .switchIfEmpty(Maybe.just(PreoTaskStatus.NOT_COMPLETED))
                    .toObservable()

    private fun preoTaskStatusFromAttribute(attribute: AttributeInfoEntity?): PreoTaskStatus {
        // Only a completion attribute referencing the completed status object counts as COMPLETED;
        // any other value, or no attribute at all, is NOT_COMPLETED.
        return if (attribute?.referencedObjectId == COMPLETED_FOR_ISSUES_STATUS_OBJECT_UUID) {
            PreoTaskStatus.COMPLETED
        } else {
            PreoTaskStatus.NOT_COMPLETED
        }
    }

    fun closePreoTask(): Completable =
            deleteIssues()
                    .andThen(completeExecution())
                    .doOnComplete {
                        // Runs only if both steps succeed; on an error the held changes stay in
                        // the holder.
                        notSavedChangesHolder.clearChanges()
                    }

    /**
     * For each issue id held as deleted, loads that issue's rooms collection rows and keeps only
     * rows pointing at this room. It rewrites them flagged deletedOnServer and updated instead of
     * removing them. An empty list completes at once.
     */
    private fun deleteIssues() =
            Flowable.fromIterable(notSavedChangesHolder.deletedIssues)
                    .flatMapSingle { issueId ->
                        collectionDao.getCollectionByObjectIdAndAttributeId(
                                issueId,
                                ROOMS_ATTRIBUTE_UUID
                        )
                    }
                    .flatMapIterable { it }
                    .filter { it.refId == roomInfo.uuid }
                    .flatMapCompletable {
                        Completable.fromAction {
                            collectionDao.insert(it.copy(deletedOnServer = true, updated = true))
                        }
                    }

    fun resumePreoTask(): Completable =
            preoExecutionProvider.getOrCreatePREOExecution()
                    .flatMapCompletable { execution ->
                        Completable.fromAction {
                            // NOT_COMPLETED maps to no status object, so the completion attribute
                            // is stored with a null value and no longer references the completed
                            // status.
                            saveCompletionAttribute(execution, PreoTaskStatus.NOT_COMPLETED)
                        }
                    }

    private fun saveCompletionAttribute(execution: ObjectWithAttributeInfo, status: PreoTaskStatus) {
        // Only COMPLETED gives a ModelRef, to the completed status object with the localized
        // completed name; every other status gives null.
        val objectId = status.objectId()?.let { id ->
            ModelRef(id, resourceManager.getString(R.string.completedIssue), emptyList())
        }
        // 8: model reference attribute type
        val completedAttribute = execution.createAttribute(
                COMPLETION_BY_EXECUTOR_FOR_ISSUE_ATTRIBUTE_UUID,
                8
        ).setValue(objectId)
        // Callers invoke this inside fromAction or the zip function, so the write happens on
        // subscription, not when the chain is built.
        objectDao.insertAttribute(completedAttribute)
    }

    private fun PreoTaskStatus.objectId(): String? {
        return when (this) {
            PreoTaskStatus.COMPLETED -> COMPLETED_FOR_ISSUES_STATUS_OBJECT_UUID
            else -> null
        }
    }

    /**
     * The zip function runs only once both the execution and the survey data exist, so their ids
     * are real. ignoreElement drops the Unit result. The writes run in the order shown, and an
     * exception from any of them fails the Completable while earlier writes stay in place.
     */
    private fun completeExecution(): Completable =
            Single.zip(
                    preoExecutionProvider.getOrCreatePREOExecution(),
                    surveyDataProvider.getOrCreateSurveyData(SurveyType.PREOSurvey),
                    { execution, surveyData ->
                        saveCompletionAttribute(execution, PreoTaskStatus.COMPLETED)
                        addSurveyDataToExecution(execution.objectEntity.id, surveyData.objectEntity.id)
                        addExecutorToSurveyData(surveyData.objectEntity.id)
                    }
            ).ignoreElement()

    // 10: collection attribute type
    private fun addExecutorToSurveyData(surveyDataId: String) {
        // The user id is read from app prefs at call time, so the executor added is whoever
        // appPrefs holds as current user when the close runs.
        collectionRepository.insertToCollection(
                objectId = surveyDataId,
                attributeId = EXECUTORS_ATTRIBUTE_UUID,
                type = 10,
                refId = appPrefs.currentUser.id
        )
    }

    private fun addSurveyDataToExecution(executionId: String, surveyDataId: String) {
        // Puts the survey data id into the execution's room surveys collection, with the same
        // collection type as the executors link.
        collectionRepository.insertToCollection(
                objectId = executionId,
                attributeId = ROOM_SURVEYS_ATTRIBUTE_UUID,
                type = 10,
                refId = surveyDataId
        )
    }
}
