/*
 * Saves a newly taken photo into the local object store and links it to a survey record. The
 * survey record is chosen from the user's choice, the current task type and the global filter.
 * addPhoto reads task type and filter together, then gets or creates an IO survey, RO data or PREO
 * survey. It hands that record to savePhotoWithSurveyData, which runs a fixed series of writes:
 * photo into the survey's photos, current user into its executors, survey into the task's surveys,
 * an until-date stamp, and finally survey into the execution when one resolves. needChooseSurvey
 * uses the same two sources to decide whether the user must pick a survey kind first. Both public
 * calls subscribe on the io scheduler and deliver on ui.
 */
package com.torvinix.data.service.room.photo

import com.torvinix.data.models.SurveyType
import com.torvinix.data.models.searchModels.ModelRef
import com.torvinix.data.service.preview.provider.IssueExecutionProvider
import com.torvinix.data.service.preview.provider.RoomRoDataProvider
import com.torvinix.data.service.room.MediaInfoMaker
import com.torvinix.data.service.room.PreoExecutionProvider
import com.torvinix.data.service.room.SurveyDataProvider
import com.torvinix.data.service.tasks.TaskContext
import com.torvinix.data.service.tasks.TaskType
import com.torvinix.data.service.uuids.COMMENT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.DATE_TIME_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.DATE_TIME_UNTIL_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.EXECUTORS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.EXECUTOR_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.IO_TASK_ENTITY_UUID
import com.torvinix.data.service.uuids.PHOTO_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.PHOTO_ENTITY_UUID
import com.torvinix.data.service.uuids.PREO_TASK_ENTITY_UUID
import com.torvinix.data.service.uuids.ROOM_PHOTO_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_SURVEYS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_SURVEY_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RO_TASK_ENTITY_UUID
import com.torvinix.data.service.uuids.SURVEYS_OF_TASK_ATTRIBUTE_UUID
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import com.torvinix.data.storage.database.relations.createAttribute
import com.torvinix.data.storage.database.repository.synchronization.CollectionRepository
import com.torvinix.data.storage.prefs.AppPrefsProvider
import com.torvinix.data.toothpick.qualifier.TempPhotoUri
import com.torvinix.domain.entity.tasks.list.GlobalFilterType
import com.torvinix.domain.repository.AddPhotoRepository
import com.torvinix.domain.repository.SurveyChoice
import com.torvinix.domain.repository.SurveyTypeFilterProvider
import com.torvinix.domain.system.SchedulersProvider

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.BiFunction

import javax.inject.Inject

import org.joda.time.DateTime

class AddPhotoRepositoryImpl @Inject constructor(
        private val collectionRepository: CollectionRepository,
        private val objectDao: ObjectDao,
        private val appPrefs: AppPrefsProvider,
        @TempPhotoUri private val tempPhotoUri: String,
        private val mediaInfoMaker: MediaInfoMaker,
        private val executionProvider: IssueExecutionProvider,
        private val surveyDataProvider: SurveyDataProvider,
        private val preoExecutionProvider: PreoExecutionProvider,
        private val schedulersProvider: SchedulersProvider,
        private val surveyTypeFilterProvider: SurveyTypeFilterProvider,
        private val taskContext: TaskContext,
        private val roDataProvider: RoomRoDataProvider
) : AddPhotoRepository {

    /**
     * Emits true only when the filter holds more than one type, the execution provider has no
     * value and the task type is NOT_TASK. For example, two filter types, no execution and no task
     * give true, while any task type other than NOT_TASK gives false.
     */
    override fun needChooseSurvey(): Observable<Boolean> {
        return Single.zip(
                taskContext.getTaskType(),
                surveyTypeFilterProvider.getType(),
                BiFunction<TaskType, GlobalFilterType, Boolean> { taskType: TaskType, taskFilter: GlobalFilterType ->
                    taskFilter.types.size > 1
                            && executionProvider.value.isEmpty()
                            && taskType == TaskType.NOT_TASK
                }
        )
                .toObservable()
                .subscribeOn(schedulersProvider.io())
                .observeOn(schedulersProvider.ui())
    }

    override fun addPhoto(comment: String, selectedType: SurveyChoice?): Completable {
        return Single.zip(
                taskContext.getTaskType(),
                surveyTypeFilterProvider.getType(),
                BiFunction<TaskType, GlobalFilterType, Completable> { taskType: TaskType, taskFilter: GlobalFilterType ->
                    if (selectedType == SurveyChoice.IO || taskType == TaskType.IO || taskFilter.types.firstOrNull() == IO_TASK_ENTITY_UUID) {
                        surveyDataProvider.getOrCreateSurveyData(SurveyType.IOSurvey)
                                .flatMapCompletable { savePhotoWithSurveyData(it, comment) }
                    } else if (selectedType == SurveyChoice.RO || taskType == TaskType.RO || taskFilter.types.firstOrNull() == RO_TASK_ENTITY_UUID) {
                        roDataProvider.getRoomRoDataOrCreate()
                                .flatMapCompletable { savePhotoWithSurveyData(it, comment) }
                    } else {
                        // Fallback for every remaining case, including a null selectedType with an
                        // empty filter list, where firstOrNull returns null.
                        surveyDataProvider.getOrCreateSurveyData(SurveyType.PREOSurvey)
                                .flatMapCompletable { savePhotoWithSurveyData(it, comment) }
                    }
                }
        )
                .flatMapCompletable { it }
                .subscribeOn(schedulersProvider.io())
                .observeOn(schedulersProvider.ui())
    }

    /**
     * The four writes below run synchronously while this method is called inside
     * flatMapCompletable, not when the returned Completable is subscribed. If one throws, the
     * mapper fails and the error reaches addPhoto's subscriber. Only the execution link waits on
     * getExecution.
     */
    private fun savePhotoWithSurveyData(surveyData: ObjectWithAttributeInfo, comment: String): Completable {
        addPhotoToSurveyData(surveyData, comment)
        addExecutorToSurveyData(surveyData.objectEntity.id)
        addSurveyDataToTask(surveyData.objectEntity.id)
        changeDateEndOFSurvey(surveyData)
        // The execution object is used only for its id and then discarded. When getExecution is
        // empty, no link is written and the Completable still completes.
        return getExecution().doOnNext { addSurveyDataToExecution(surveyData.objectEntity.id, it.objectEntity.id) }.ignoreElements()
    }

    private fun addSurveyDataToTask(surveyDataId: String) {
        // With no task id, the survey stays unattached to any task and no other step changes.
        if (taskContext.taskId != null) {
            collectionRepository.insertToCollection(
                    taskContext.taskId,
                    SURVEYS_OF_TASK_ATTRIBUTE_UUID,
                    10,
                    surveyDataId
            )
        }
    }

    private fun getExecution(): Observable<ObjectWithAttributeInfo> {
        return surveyTypeFilterProvider.getType()
                .flatMapObservable {
                    // A PREO execution is fetched or created only when the filter's first type is
                    // PREO and a task context exists. Otherwise the provider's current execution
                    // is loaded by id. With neither, the stream is empty.
                    if (it.types.firstOrNull() == PREO_TASK_ENTITY_UUID && taskContext.exists) {
                        preoExecutionProvider.getOrCreatePREOExecution().toObservable()
                    } else if (executionProvider.value.notEmpty()) {
                        objectDao.getObjectWithAttributesById(executionProvider.value.id).toObservable()
                    } else {
                        Observable.empty()
                    }
                }

    }

    private fun addPhotoToSurveyData(surveyData: ObjectWithAttributeInfo, comment: String) {
        // The survey's id and name go into the photo as a ModelRef, so the photo points back to
        // the survey that now lists it.
        val photoObject = createPhotoObject(comment, surveyData.objectEntity.id to surveyData.objectEntity.name)
        collectionRepository.insertToCollection(surveyData.objectEntity.id, ROOM_PHOTO_ATTRIBUTE_UUID, 9, photoObject.objectEntity.id)
    }

    private fun addSurveyDataToExecution(ioDataId: String, executionId: String) {
        collectionRepository.insertToCollection(executionId, ROOM_SURVEYS_ATTRIBUTE_UUID, 10, ioDataId)
    }

    private fun addExecutorToSurveyData(surveyDataId: String) {
        collectionRepository.insertToCollection(surveyDataId, EXECUTORS_ATTRIBUTE_UUID, 10, appPrefs.currentUser.id)
    }

    /**
     * Writes the survey's until-date as the current local time, with second precision and no zone
     * or milliseconds. So each added photo moves the survey's end to the moment of the latest
     * photo.
     */
    private fun changeDateEndOFSurvey(surveyData: ObjectWithAttributeInfo) {
        val attribute = surveyData
                .createAttribute(DATE_TIME_UNTIL_ATTRIBUTE_UUID, 5)
                .setValue(DateTime.now().toString("yyyy-MM-dd'T'HH:mm:ss"))
        objectDao.insertAttribute(attribute)
    }

    private fun createPhotoObject(comment: String, survey: Pair<String, String>): ObjectWithAttributeInfo {
        // The photo object is created with an empty name. Its media info is always built from the
        // injected tempPhotoUri, so the picture must already be stored there when addPhoto runs.
        val photoObject = ObjectWithAttributeInfo
                .newObject("", PHOTO_ENTITY_UUID)
                .setAttribute(DATE_TIME_ATTRIBUTE_UUID, 5, DateTime.now().toString("yyyy-MM-dd'T'HH:mm:ss"))
                .setAttribute(PHOTO_ATTRIBUTE_UUID, 7, mediaInfoMaker.makeMediaInfo(tempPhotoUri))
                .setAttribute(EXECUTOR_ATTRIBUTE_UUID, 8, ModelRef(appPrefs.currentUser.id, appPrefs.currentUser.fullName, emptyList()))
                .setAttribute(ROOM_SURVEY_ATTRIBUTE_UUID, 8, ModelRef(survey.first, survey.second, emptyList()))
        // A blank or whitespace-only comment adds no comment attribute at all, rather than an
        // empty one.
        if (comment.isNotBlank())
            photoObject.setAttribute(COMMENT_ATTRIBUTE_UUID, 6, comment)
        // The photo is inserted before addPhotoToSurveyData puts its id in the survey's
        // collection, so the collection entry refers to a stored object.
        objectDao.insertObjectWithAttributes(photoObject)
        return photoObject
    }

}
