/*
 * Attaches a new drawing to the current room's survey data and links that data to the user, the
 * task and an execution. addDraw picks IO, RO or PREO survey data, fetching or creating it through
 * the providers. saveDrawWithSurveyData then writes in order: it creates the draw object, adds it
 * to the survey's draw collection, adds the current user as executor, adds the survey to the task
 * if there is one, and stamps the survey's end time. Only then is the execution resolved and
 * linked. Both public streams subscribe on the io scheduler and deliver on the ui scheduler.
 */
package com.torvinix.data.service.room

import com.torvinix.data.R
import com.torvinix.data.models.SurveyType
import com.torvinix.data.models.searchModels.ModelRef
import com.torvinix.data.service.preview.provider.IssueExecutionProvider
import com.torvinix.data.service.preview.provider.RoomRoDataProvider
import com.torvinix.data.service.tasks.TaskContext
import com.torvinix.data.service.tasks.TaskType
import com.torvinix.data.service.uuids.COMMENT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.DATE_TIME_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.DATE_TIME_UNTIL_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.DRAW_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.DRAW_ENTITY_UUID
import com.torvinix.data.service.uuids.EXECUTORS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.EXECUTOR_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.IO_TASK_ENTITY_UUID
import com.torvinix.data.service.uuids.PREO_TASK_ENTITY_UUID
import com.torvinix.data.service.uuids.ROOM_DRAW_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_SURVEYS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_SURVEY_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RO_TASK_ENTITY_UUID
import com.torvinix.data.service.uuids.SURVEYS_OF_TASK_ATTRIBUTE_UUID
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import com.torvinix.data.storage.database.relations.createAttribute
import com.torvinix.data.storage.database.repository.synchronization.CollectionRepository
import com.torvinix.data.storage.prefs.AppPrefsProvider
import com.torvinix.data.system.ResourceManager
import com.torvinix.data.toothpick.qualifier.RoomInfoQualifier
import com.torvinix.data.toothpick.qualifier.TempPhotoUri
import com.torvinix.domain.entity.rooms.list.RoomInfo
import com.torvinix.domain.repository.SaveDrawRepository
import com.torvinix.domain.repository.SurveyChoice
import com.torvinix.domain.repository.SurveyTypeFilterProvider
import com.torvinix.domain.system.SchedulersProvider

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

import javax.inject.Inject

import org.joda.time.DateTime

/**
 * The injected roomInfo and tempPhotoUri fix the room and image that each saved draw refers to.
 */
class SaveDrawRepositoryImpl @Inject constructor(
   private val collectionRepository: CollectionRepository,
   private val objectDao: ObjectDao,
   private val appPrefs: AppPrefsProvider,
   private val resourceManager: ResourceManager,
   @RoomInfoQualifier private val roomInfo: RoomInfo,
   @TempPhotoUri private val tempPhotoUri: String,
   private val mediaInfoMaker: MediaInfoMaker,
   private val surveyDataProvider: SurveyDataProvider,
   private val preoExecutionProvider: PreoExecutionProvider,
   private val executionProvider: IssueExecutionProvider,
   private val schedulers: SchedulersProvider,
   private val surveyTypeFilterProvider: SurveyTypeFilterProvider,
   private val taskContext: TaskContext,
   private val roDataProvider: RoomRoDataProvider
) : SaveDrawRepository {

   /**
    * Emits true only when all three hold: the filter offers more than one survey type, no
    * execution is selected, and the screen is not inside a task. Any of these alone makes the
    * choice unnecessary.
    */
   override fun needChooseSurvey(): Observable<Boolean> {

      return Single.zip(
         taskContext.getTaskType(),
         surveyTypeFilterProvider.getType(),
         { taskType, taskFilter ->

            taskFilter.types.size > 1 && executionProvider.value.isEmpty() && taskType == TaskType.NOT_TASK
         })
         .toObservable()
         .subscribeOn(schedulers.io())
         .observeOn(schedulers.ui())
   }

   override fun addDraw(comment: String, selectedType: SurveyChoice?): Completable {
      // The zip function yields a Completable, which the later flatMapCompletable subscribes to,
      // so every save runs only after both task type and filter arrive.
      return Single.zip(
         taskContext.getTaskType(),
         surveyTypeFilterProvider.getType(),
         { taskType, taskFilter ->

            val taskTypeUuid = taskFilter.types.firstOrNull()

            // Branches are tested in order, so IO beats RO and PREO is the fallback. For example,
            // selectedType RO with task type IO takes this branch. A null choice with task type
            // NOT_TASK and first filter type RO_TASK_ENTITY_UUID takes the RO branch.
            if(selectedType == SurveyChoice.IO || taskType == TaskType.IO || taskTypeUuid == IO_TASK_ENTITY_UUID) {

               surveyDataProvider.getOrCreateSurveyData(SurveyType.IOSurvey)
                  .flatMapCompletable { surveyData -> saveDrawWithSurveyData(surveyData, comment) }
            }
            else if(selectedType == SurveyChoice.RO || taskType == TaskType.RO || taskTypeUuid == RO_TASK_ENTITY_UUID) {

               roDataProvider.getRoomRoDataOrCreate()
                  .flatMapCompletable { surveyData -> saveDrawWithSurveyData(surveyData, comment) }
            }
            else {

               surveyDataProvider.getOrCreateSurveyData(SurveyType.PREOSurvey)
                  .flatMapCompletable { surveyData -> saveDrawWithSurveyData(surveyData, comment) }
            }
         })
         .flatMapCompletable { it }
         .subscribeOn(schedulers.io())
         .observeOn(schedulers.ui())
   }


   /**
    * The four writes run synchronously as soon as survey data is available, before the returned
    * Completable is subscribed. That Completable only covers linking the survey to an execution,
    * and it completes at once when getExecution is empty.
    */
   private fun saveDrawWithSurveyData(surveyData: ObjectWithAttributeInfo,
                                      comment: String): Completable {

      addDrawToSurveyData(surveyData, comment)
      addExecutorToSurveyData(surveyData.objectEntity.id)
      addSurveyDataToTask(surveyData.objectEntity.id)
      changeDateEndOFSurvey(surveyData)

      return getExecution()
         .doOnNext { addSurveyDataToExecution(surveyData.objectEntity.id, it.objectEntity.id) }
         .ignoreElements()
   }

   private fun addSurveyDataToTask(surveyDataId: String) {

      // Outside a task there is no task id, so the survey is not added to any task collection.
      if (taskContext.taskId != null) {
         collectionRepository.insertToCollection(
            taskContext.taskId,
            SURVEYS_OF_TASK_ATTRIBUTE_UUID,
            10,
            surveyDataId
         )
      }
   }

   /**
    * A PREO filter inside an existing task gets or creates the PREO execution. Otherwise the
    * selected execution is reloaded by id. With neither, the stream is empty and no execution link
    * is written.
    */
   private fun getExecution(): Observable<ObjectWithAttributeInfo> {

      return surveyTypeFilterProvider.getType()
         .flatMapObservable {

            if (it.types.firstOrNull() == PREO_TASK_ENTITY_UUID && taskContext.exists)
               preoExecutionProvider.getOrCreatePREOExecution().toObservable()
            else if(executionProvider.value.notEmpty())
               objectDao.getObjectWithAttributesById(executionProvider.value.id).toObservable()
            else Observable.empty()
         }
   }

   /**
    * The draw is stored before its id is inserted into the survey's draw collection, so the
    * collection never points to an object that does not exist.
    */
   private fun addDrawToSurveyData(
      surveyData: ObjectWithAttributeInfo,
      comment: String){

      val draw = createDrawObject(comment,
         surveyData.objectEntity.id to surveyData.objectEntity.name)

      collectionRepository.insertToCollection(
         surveyData.objectEntity.id,
         ROOM_DRAW_ATTRIBUTE_UUID,
         9,
         draw.objectEntity.id)
   }

   /**
    * The execution owns the collection, and the survey data id is added to it.
    */
   private fun addSurveyDataToExecution(dataId: String, executionId: String) {

      collectionRepository.insertToCollection(
         executionId,
         ROOM_SURVEYS_ATTRIBUTE_UUID,
         10,
         dataId
      )
   }

   /**
    * The current user's id goes into the survey's executor collection on every save.
    */
   private fun addExecutorToSurveyData(surveyDataId: String) {

      collectionRepository.insertToCollection(
         surveyDataId,
         EXECUTORS_ATTRIBUTE_UUID,
         10,
         appPrefs.getCurrentUser().id
      )
   }

   /**
    * Sets the survey's end time to the moment of this save, formatted as local time with no zone,
    * e.g. 2024-03-05T14:07:09.
    */
   private fun changeDateEndOFSurvey(surveyData: ObjectWithAttributeInfo) {

      val attr = surveyData.createAttribute(
         DATE_TIME_UNTIL_ATTRIBUTE_UUID,
         5)
         .setValue(DateTime.now().toString("yyyy-MM-dd'T'HH:mm:ss"))

      objectDao.insertAttribute(attr)
   }

   /**
    * The survey pair is (id, name) and becomes a reference back from the draw to its survey data.
    */
   private fun createDrawObject(comment: String, survey: Pair<String, String>): ObjectWithAttributeInfo {

      // The media file name is built from the room number and the current timestamp through the
      // draw_name string resource.
      val fileName = resourceManager.getString(R.string.draw_name,
         roomInfo.number,
         DateTime.now().toString("yyyy-MM-dd'T'HH:mm:ss")
      )

      val draw = ObjectWithAttributeInfo.newObject(name = "", entityId = DRAW_ENTITY_UUID)
         .setAttribute(
            DATE_TIME_ATTRIBUTE_UUID,
            5,
            DateTime.now().toString("yyyy-MM-dd'T'HH:mm:ss"))
         .setAttribute(
            DRAW_ATTRIBUTE_UUID,
            7,
            mediaInfoMaker.makeDrawMediaInfo(tempPhotoUri, fileName))
         .setAttribute(
            EXECUTOR_ATTRIBUTE_UUID,
            8,
            ModelRef(appPrefs.getCurrentUser().id,
               appPrefs.getCurrentUser().fullName,
               emptyList()))
         .setAttribute(
            ROOM_SURVEY_ATTRIBUTE_UUID,
            8,
            ModelRef(survey.first, survey.second, emptyList()))

      // A blank comment such as "   " adds no comment attribute.
      if(comment.isNotBlank())
         draw.setAttribute(COMMENT_ATTRIBUTE_UUID, 6, comment)

      // The whole draw, with its attributes, is inserted before the caller links it anywhere.
      objectDao.insertObjectWithAttributes(draw)

      return draw
   }
}
