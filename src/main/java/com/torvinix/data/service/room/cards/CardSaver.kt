/*
 * Saves a filled-in card as an object and links it into the survey and task structure around it.
 * saveCard obtains the IOSurvey survey data, then in one synchronous action builds and inserts the
 * card object and writes each builder value through BuilderAttributeSaver. It then records links
 * through CollectionRepository: card to result owner, survey to the current execution, current
 * user to the survey's executors, and survey to the task. Autofilled attributes come from the
 * injected RoomInfo, the current user, the clock and the survey itself, each only if the pattern
 * declares it. The survey's end time is updated last.
 */
package com.torvinix.data.service.room.cards

import com.torvinix.data.models.SurveyType
import com.torvinix.data.models.searchModels.ModelRef
import com.torvinix.data.service.preview.provider.IssueExecutionProvider
import com.torvinix.data.service.room.SurveyDataProvider
import com.torvinix.data.service.tasks.TaskContext
import com.torvinix.data.service.uuids.DATE_TIME_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.EXECUTOR_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.EXECUTORS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_SURVEYS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_SURVEY_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.SURVEYS_OF_TASK_ATTRIBUTE_UUID
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import com.torvinix.data.storage.database.repository.synchronization.CollectionRepository
import com.torvinix.data.storage.prefs.AppPrefsProvider
import com.torvinix.data.toothpick.qualifier.RoomInfoQualifier
import com.torvinix.domain.entity.CardShort
import com.torvinix.domain.entity.PatternEntity
import com.torvinix.domain.entity.common.BuilderValue
import com.torvinix.domain.entity.rooms.list.RoomInfo

import io.reactivex.Completable
import io.reactivex.Single

import javax.inject.Inject

import org.joda.time.DateTime

class CardSaver @Inject constructor(
    private val surveyDataProvider: SurveyDataProvider,
    private val collectionRepository: CollectionRepository,
    private val objectDao: ObjectDao,
    @RoomInfoQualifier
    private val roomInfo: RoomInfo,
    private val executionProvider: IssueExecutionProvider,
    private val appPrefs: AppPrefsProvider,
    private val builderAttributeSaver: BuilderAttributeSaver,
    private val taskContext: TaskContext,
) {
    fun saveCard(
        card: CardShort,
        pattern: PatternEntity,
        attributes: Map<String, BuilderValue>,
        resultOwnerId: String,
        oldObjectId: String? = null,
    ): Completable {
        // getOrCreateSurveyData is called as soon as saveCard runs, but none of the writes below
        // happen until the Completable is subscribed and the Single emits.
        val surveyDataSingle: Single<ObjectWithAttributeInfo> = surveyDataProvider.getOrCreateSurveyData(SurveyType.IOSurvey)

        return surveyDataSingle.flatMapCompletable {
            // The steps run in order with no transaction here. If one throws, the Completable
            // errors and later steps are skipped; this code does not undo earlier writes.
            Completable.fromAction {
                val id = saveNewObject(pattern, attributes, it, oldObjectId)
                // Links the saved card under resultOwnerId in the collection given by
                // card.collectionId.
                collectionRepository.insertToCollection(resultOwnerId, card.collectionId, 9, id)

                saveToExecution(it)
                addExecutorToData(it)
                addSurveyDataToTask(it.objectEntity.id)

                surveyDataProvider.updateEndDateTime(it.objectEntity.id)
            }
        }
    }

    private fun addSurveyDataToTask(surveyDataId: String) {
        // Without a task id in the context, the survey is not linked to any task.
        taskContext.taskId?.let {
            collectionRepository.insertToCollection(
                it,
                SURVEYS_OF_TASK_ATTRIBUTE_UUID,
                10,
                surveyDataId
            )
        }
    }

    private fun saveNewObject(
        pattern: PatternEntity,
        attributes: Map<String, BuilderValue>,
        surveyData: ObjectWithAttributeInfo,
        oldObjectId: String? = null,
    ): String {
        // oldObjectId is passed through as the id argument, and null is passed as is.
        val newObject = ObjectWithAttributeInfo.newObject("forvalidation", pattern.id, id = oldObjectId)
        // Autofilled attributes are set before the insert so they are stored with the object.
        // Builder values are written afterwards as separate attribute inserts.
        setAutofilledParams(pattern, newObject, surveyData)
        objectDao.insertObjectWithAttributes(newObject)
        attributes.forEach { (builderAttributeId, builderValue) ->
            processValue(newObject, builderAttributeId, builderValue)
        }
        return newObject.objectEntity.id
    }

    /**
     * Each setter writes only when the pattern's attributeMap has its key, so a pattern without
     * those attributes gets none of them.
     */
    private fun setAutofilledParams(pattern: PatternEntity, card: ObjectWithAttributeInfo, surveyData: ObjectWithAttributeInfo) {
        setExecutor(pattern, card)
        setDateTime(pattern, card)
        setRoom(pattern, card)
        setSurveyData(pattern, card, surveyData)
    }

    private fun setSurveyData(
        pattern: PatternEntity,
        card: ObjectWithAttributeInfo,
        surveyData: ObjectWithAttributeInfo,
    ) {
        pattern.attributeMap[ROOM_SURVEY_ATTRIBUTE_UUID]?.also {
            card.setAttribute(ROOM_SURVEY_ATTRIBUTE_UUID, 8, ModelRef(surveyData.objectEntity.id, surveyData.objectEntity.name, listOf()))
        }
    }

    private fun setRoom(pattern: PatternEntity, card: ObjectWithAttributeInfo) {
        pattern.attributeMap[ROOM_ATTRIBUTE_UUID]?.also {
            card.setAttribute(ROOM_ATTRIBUTE_UUID, 8, ModelRef(roomInfo.uuid, roomInfo.name, listOf()))
        }
    }

    private fun setExecutor(pattern: PatternEntity, card: ObjectWithAttributeInfo) {
        pattern.attributeMap[EXECUTOR_ATTRIBUTE_UUID]?.also {
            // getCurrentUser is called twice, once for the id and once for the full name.
            card.setAttribute(EXECUTOR_ATTRIBUTE_UUID, 8, ModelRef(appPrefs.getCurrentUser().id, appPrefs.getCurrentUser().fullName, listOf()))
        }
    }

    private fun processValue(newObject: ObjectWithAttributeInfo, attributeId: String, builderValue: BuilderValue) {
        builderAttributeSaver.saveAttribute(newObject, attributeId, builderValue)
    }

    private fun setDateTime(pattern: PatternEntity, card: ObjectWithAttributeInfo) {
        pattern.attributeMap[DATE_TIME_ATTRIBUTE_UUID]?.also {
            // Uses the device clock in the default time zone, formatted to whole seconds without
            // an offset. This is the same pattern BuilderAttributeSaver uses for calendar values.
            card.setAttribute(DATE_TIME_ATTRIBUTE_UUID, 5, DateTime.now().toString("yyyy-MM-dd'T'HH:mm:ss"))
        }
    }

    private fun saveToExecution(survey: ObjectWithAttributeInfo) {
        // When the current execution is empty, the survey is not attached to any execution.
        if (executionProvider.value.notEmpty()) {
            collectionRepository.insertToCollection(executionProvider.value.id, ROOM_SURVEYS_ATTRIBUTE_UUID, 10, survey.objectEntity.id)
        }
    }

    private fun addExecutorToData(survey: ObjectWithAttributeInfo) {
        // Runs on every saveCard, so the current user's id is submitted to the survey's executors
        // once per saved card; whether repeats are merged is up to insertToCollection.
        collectionRepository.insertToCollection(survey.objectEntity.id, EXECUTORS_ATTRIBUTE_UUID, 10, appPrefs.getCurrentUser().id)
    }
}
