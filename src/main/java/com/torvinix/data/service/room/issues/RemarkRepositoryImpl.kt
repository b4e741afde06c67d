/*
 * Saves, lists and deletes room remarks as objects with attributes, using RxJava chains that run
 * on the io scheduler and deliver on the ui scheduler. Saving depends on the remark id. A new
 * remark becomes an object that is linked both ways with a survey object, and that survey is
 * linked to the current task when one exists. An existing remark only has its text attribute
 * rewritten. Listing finds the survey objects of the injected room, collects the remark objects
 * each one references, and sorts them newest first. Dates are stored as "yyyy-MM-dd'T'HH:mm:ss"
 * and shown as "HH:mm dd.MM.YYYY".
 */
package com.torvinix.data.service.room.issues

import com.torvinix.data.models.SurveyType
import com.torvinix.data.models.searchModels.ModelRef
import com.torvinix.data.service.room.SurveyDataProvider
import com.torvinix.data.service.tasks.TaskContext
import com.torvinix.data.service.uuids.DATE_TIME_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.EXECUTOR_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.PRELIMINARY_SURVEY_ENTITY_UUID
import com.torvinix.data.service.uuids.REMARKS_FOR_KIRO_ISSUES_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.REMARK_ENTITY_UUID
import com.torvinix.data.service.uuids.REMARK_TEXT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_SURVEY_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.SURVEYS_OF_TASK_ATTRIBUTE_UUID
import com.torvinix.data.storage.database.dao.AttributeDao
import com.torvinix.data.storage.database.dao.CollectionDao
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.entity.textValue
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import com.torvinix.data.storage.database.repository.synchronization.CollectionRepository
import com.torvinix.data.storage.prefs.AppPrefsProvider
import com.torvinix.data.toothpick.qualifier.RoomInfoQualifier
import com.torvinix.domain.entity.rooms.detail.issue.remark.Remark
import com.torvinix.domain.entity.rooms.list.RoomInfo
import com.torvinix.domain.repository.issues.RemarkRepository
import com.torvinix.domain.system.SchedulersProvider

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

import javax.inject.Inject

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

/**
 * roomInfo is the room whose surveys getRemarkList reads; the other dependencies are the DAOs,
 * repositories and providers that the save and read chains use.
 */
class RemarkRepositoryImpl @Inject constructor(
    private val objectDao: ObjectDao,
    private val scheduler: SchedulersProvider,
    @RoomInfoQualifier
    private val roomInfo: RoomInfo,
    private val surveyDataProvider: SurveyDataProvider,
    private val collectionDao: CollectionDao,
    private val prefs: AppPrefsProvider,
    private val collectionRepository: CollectionRepository,
    private val taskContext: TaskContext,
    private val attributeDao: AttributeDao
) : RemarkRepository {
    /**
     * An empty id marks a remark built by newRemark that has never been stored, so it goes down
     * the create path; any other id is taken as an existing object. The observable emits one
     * Remark and then completes.
     */
    override fun saveRemark(remark: Remark): Observable<Remark> {
        return Observable
            .just(remark)
            .flatMapSingle {
                if (remark.id.isEmpty()) {
                    saveNewRemark(remark)
                } else {
                    saveOldRemark(remark)
                }
            }
            .subscribeOn(scheduler.io())
            .observeOn(scheduler.ui())
    }

    /**
     * Gets or creates the PREOSurvey survey object, attaches the new remark object to it, and then
     * reloads that object through remarkFromId. The emitted Remark therefore carries the generated
     * id and the stored date in display form, not the caller's placeholder values.
     */
    private fun saveNewRemark(remark: Remark): Single<Remark> =
        surveyDataProvider
            .getOrCreateSurveyData(SurveyType.PREOSurvey)
            .map { addRemarkToSurveyData(it, remark) }
            .flatMap { remarkId ->
                remarkFromId(remarkId)
            }

    /**
     * Only the text attribute row is inserted again, using type 6 as in createRemarkObject. The
     * returned Remark is the caller's own object and is not reloaded, so its date and author stay
     * as they were.
     */
    private fun saveOldRemark(remark: Remark): Single<Remark> =
        objectDao
            .getObjectWithAttributesById(remark.id)
            .map { obj ->
                obj
                    .setAttribute(
                        REMARK_TEXT_ATTRIBUTE_UUID,
                        6,
                        remark.text
                    )
                    .attrById(REMARK_TEXT_ATTRIBUTE_UUID)!!
            }
            .doOnSuccess { attr ->
                attributeDao.insert(attr)
            }
            .map { remark }

    /**
     * Runs inside the map of saveNewRemark, so these DAO and repository writes happen
     * synchronously on the io thread. The remark stores a reference to the survey, and the
     * survey's REMARKS_FOR_KIRO_ISSUES collection gets the remark id, which is the link that
     * remarksFromSurvey later follows.
     */
    private fun addRemarkToSurveyData(
        surveyData: ObjectWithAttributeInfo,
        remark: Remark
    ): String {
        val surveyRef = ModelRef(
            id = surveyData.objectEntity.id,
            name = surveyData.objectEntity.name,
            ids = emptyList()
        )
        val remarkObject = createRemarkObject(remark, surveyRef)

        // Добавляем ссылку на remark к surveyData
        collectionRepository.insertToCollection(
            objectId = surveyData.objectEntity.id,
            attributeId = REMARKS_FOR_KIRO_ISSUES_ATTRIBUTE_UUID,
            type = 9,
            refId = remarkObject.objectEntity.id
        )
        // The survey is linked to the task only after the remark has been attached to it.
        addSurveyDataToTask(surveyData.objectEntity.id)
        // Возвращаем id нового замечания
        return remarkObject.objectEntity.id
    }

    /**
     * When taskContext has no task id, nothing is written and the survey is reachable only through
     * the room lookup in getRemarkList.
     */
    private fun addSurveyDataToTask(surveyDataId: String) {
        taskContext.taskId?.let { taskId ->
            collectionRepository.insertToCollection(
                objectId = taskId,
                attributeId = SURVEYS_OF_TASK_ATTRIBUTE_UUID,
                type = 10,
                refId = surveyDataId
            )
        }
    }

    private fun createRemarkObject(
        remark: Remark,
        survey: ModelRef
    ): ObjectWithAttributeInfo {
        // The date is written in ISO-like form so that DateTime.parse in remarkFromId can read it
        // back. The executor is the current user from prefs, stored as a reference with an empty
        // ids list.
        val obj = ObjectWithAttributeInfo
            .newObject(
                name = "",
                entityId = REMARK_ENTITY_UUID,
                isCollectionObject = true
            )
            .setAttribute(
                attrId = DATE_TIME_ATTRIBUTE_UUID,
                attrType = 5,
                attrValue = DateTime.now().toString("yyyy-MM-dd'T'HH:mm:ss")
            )
            .setAttribute(
                attrId = REMARK_TEXT_ATTRIBUTE_UUID,
                attrType = 6,
                attrValue = remark.text
            )
            .setAttribute(
                attrId = EXECUTOR_ATTRIBUTE_UUID,
                attrType = 8,
                attrValue = ModelRef(
                    id = prefs.getCurrentUser().id,
                    name = prefs.getCurrentUser().fullName,
                    ids = emptyList()
                )
            )
            .setAttribute(
                attrId = ROOM_SURVEY_ATTRIBUTE_UUID,
                attrType = 8,
                attrValue = survey
            )

        // The object has to be stored here because the caller right away uses its id for the
        // collection link and for the reload in remarkFromId.
        objectDao.insertObjectWithAttributes(obj)

        return obj
    }

    /**
     * The empty id sends this remark to the create path in saveRemark and makes deleteRemark do
     * nothing. The date is already in display form and is not stored as given.
     */
    override fun newRemark(): Remark =
        Remark(
            id = "",
            userName = prefs.getCurrentUser().fullName,
            dateTime = DateTime.now().toString("HH:mm dd.MM.YYYY"),
            text = "",
            createdOnDevice = true
        )

    /**
     * A survey with no room attribute is dropped, because a null referencedObjectId never equals
     * roomInfo.uuid.
     */
    override fun getRemarkList(): Observable<List<Remark>> =
        objectDao
            .getObjectsWithAttributesByEntityId(
                key = PRELIMINARY_SURVEY_ENTITY_UUID
            )
            .flattenAsFlowable { objList -> objList }
            .filter { objectWithAttributeInfo ->
                objectWithAttributeInfo.attrById(ROOM_ATTRIBUTE_UUID)?.referencedObjectId == roomInfo.uuid
            }
            .map { obj -> obj.objectEntity.id }
            .toList()
            .flatMap { surveyIds ->
                getRemarksFromSurveyIds(surveyIds)
            }
            .map { allRemarks ->
                val formatter = DateTimeFormat.forPattern("HH:mm dd.MM.YYYY")
                // Display strings are parsed back with the pattern that produced them, so ordering
                // works only to the minute. For example, "09:15 02.03.2024" comes before "18:40
                // 01.03.2024". The sort is stable, so remarks from the same minute keep the order
                // in which they were collected.
                allRemarks.sortedByDescending { DateTime.parse(it.dateTime, formatter) }
            }
            .toObservable()
            .subscribeOn(scheduler.io())
            .observeOn(scheduler.ui())

    /**
     * flatMapSingle may emit survey results out of input order, and that is acceptable because
     * getRemarkList sorts afterwards. An empty id list gives an empty list.
     */
    private fun getRemarksFromSurveyIds(surveyIds: List<String>): Single<List<Remark>> =
        Single.just(surveyIds)
            .flattenAsFlowable { surveyIdsArray -> surveyIdsArray }
            .flatMapSingle { surveyId -> remarksFromSurvey(surveyId) }
            .toList()
            .map { remarksNested -> remarksNested.flatten() }

    /**
     * Возвращает все замечания, привязанные к обследованию
     */
    private fun remarksFromSurvey(surveyId: String): Single<List<Remark>> =
        collectionDao
            .getRefIds(objectId = surveyId, attributeId = REMARKS_FOR_KIRO_ISSUES_ATTRIBUTE_UUID)
            .flattenAsObservable { refsArray -> refsArray }
            .flatMap { refId -> remarkFromId(refId).toObservable() }
            .toList()

    /**
     * Turns a stored remark object into a display Remark; saveNewRemark uses it to reload a new
     * remark and remarksFromSurvey uses it to read each referenced remark.
     */
    private fun remarkFromId(id: String): Single<Remark> =
        objectDao
            .getObjectWithAttributesById(id)
            .map { obj ->
                val dateTime =
                    try {
                        // If the attribute is missing or its value cannot be parsed, the catch
                        // yields null and the elvis operator replaces it with the current time, so
                        // the remark still has a date.
                        DateTime.parse(obj.attrById(DATE_TIME_ATTRIBUTE_UUID)?.valueDateTime)
                    } catch (e: Throwable) {
                        null
                    } ?: DateTime.now()
                // A missing executor reference gives an empty userName, and createdOnDevice is
                // copied from the object's created flag.
                Remark(
                    id = obj.objectEntity.id,
                    userName = obj.attrById(EXECUTOR_ATTRIBUTE_UUID)?.valueModelRef?.name ?: "",
                    text = obj.attrById(REMARK_TEXT_ATTRIBUTE_UUID).textValue(),
                    dateTime = dateTime.toString("HH:mm dd.MM.YYYY"),
                    createdOnDevice = obj.objectEntity.created
                )
            }

    override fun deleteRemark(remark: Remark): Completable =
        Completable
            .fromAction {
                // An unsaved remark has an empty id and nothing in storage, so the Completable
                // simply completes.
                if (remark.id.isNotEmpty()) {
                    objectDao.deleteById(remark.id)
                }
            }
            .subscribeOn(scheduler.io())
            .observeOn(scheduler.ui())
}
