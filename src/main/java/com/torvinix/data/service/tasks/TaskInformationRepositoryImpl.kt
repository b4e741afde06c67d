/*
 * Builds one task's detail for display by combining, in parallel, a points count, progress, a
 * rooms count, protection and equipment names, and the task object's own fields, tagged with the
 * current survey filter type. getTask first resolves the filter type, then getTaskInfo zips five
 * single-result queries into a Task. The queries run on the io scheduler, and the result is
 * delivered on the ui scheduler. Protection and equipment names are read from the task's issues:
 * each issue's collection for an attribute is loaded, the referenced ids are deduplicated, and
 * those ids are resolved to object names.
 */
package com.torvinix.data.service.tasks

import android.content.Context
import com.torvinix.data.R
import com.torvinix.data.service.room.issues.IssueProvider
import com.torvinix.data.service.uuids.EQUIPMENT_FOR_MEASUREMENTS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.IO_TASK_ENTITY_UUID
import com.torvinix.data.service.uuids.ISSUES_OF_SURVEY_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.PLANNED_DATE_OF_END_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.PLANNED_DATE_OF_START_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RO_POINTS_FOR_SURVEY_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOMS_FOR_SURVEY_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RO_TASK_ENTITY_UUID
import com.torvinix.data.service.uuids.TOOLS_OF_INDIVIDUAL_PROTECTION_ATTRIBUTE_UUID
import com.torvinix.data.storage.database.dao.CollectionDao
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.system.utils.DateTimeHelper
import com.torvinix.domain.entity.tasks.detail.Task
import com.torvinix.domain.entity.tasks.list.GlobalFilterType
import com.torvinix.domain.repository.SurveyTypeFilterProvider
import com.torvinix.domain.repository.TaskInformationRepository
import com.torvinix.domain.system.SchedulersProvider
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import javax.inject.Inject
import org.joda.time.DateTime

/**
 * The Context is used only to read the user type name strings.
 */
class TaskInformationRepositoryImpl @Inject constructor(
    private val scheduler:             SchedulersProvider,
    private val objectDao:             ObjectDao,
    private val collectionDao:         CollectionDao,
    private val context:               Context,
    private val taskProgressCounter:   TaskProgressCounter,
    private val surveyTypeFilterProvider: SurveyTypeFilterProvider,
    private val issueProvider: IssueProvider

): TaskInformationRepository {
    /**
     * The filter type must emit before any task query starts; if it errors, the task data is never
     * loaded.
     */
    override fun getTask(taskId: String, taskClassId: String): Observable<Task> =
        surveyTypeFilterProvider.getType()
            .flatMapObservable { getTaskInfo(taskId, taskClassId, it) }

    /**
     * Single.zip waits for all five sources, so one failing query makes the whole Observable fail
     * with no Task emitted; otherwise exactly one Task is emitted and the stream completes.
     */
    private fun getTaskInfo(taskId: String, taskClassId: String, globalFilterType: GlobalFilterType)
            : Observable<Task> = Single.zip(
                getPointsNumber(taskId),
                getTaskProgress(taskId, taskClassId),

                collectionDao.countRefs(
                    taskId,
                    ROOMS_FOR_SURVEY_ATTRIBUTE_UUID
                ),

                getProtectionAndEquipment(taskId),
                objectDao.getObjectWithAttributesWithCollectionsById(taskId)
            ) {   pointsNumber,
                  progress,
                  roomsNumber,
                  protectionAndEquipment,
                  taskObject ->

                Task(
                    name               = taskObject.objectEntity.name,
                    userTypeName       = userTypeName(taskObject.objectEntity.entityId),

                    startDatePlan      = date(taskObject.attrById(PLANNED_DATE_OF_START_ATTRIBUTE_UUID)
                        ?.valueDate),

                    endDatePlan        = date(taskObject.attrById(PLANNED_DATE_OF_END_ATTRIBUTE_UUID)
                        ?.valueDate),

                    completionPercent  = progress,
                    pointsNumber       = pointsNumber,
                    roomsNumber        = roomsNumber,
                    filterType         = globalFilterType,
                    equipment          = protectionAndEquipment.second,
                    protection         = protectionAndEquipment.first
                )
            }
            .toObservable()
            .subscribeOn(scheduler.io())
            .observeOn(scheduler.ui())


    private fun date(strDate: String?): String {
        // When fromString returns null, as for a missing attribute, the current time is shown
        // instead, so a task with no planned dates displays today's date rather than a blank.
        val date = DateTimeHelper().fromString(strDate) ?: DateTime.now()
        return date.toString("dd.MM.YYYY")
    }

    /**
     * The pair keeps protection as first and equipment as second, matching how the Task
     * constructor reads it.
     */
    private fun getProtectionAndEquipment(taskId: String)
            = getIssueIds(taskId).flatMap { issueIds ->

                Single.zip(
                    namesForAttribute(issueIds, TOOLS_OF_INDIVIDUAL_PROTECTION_ATTRIBUTE_UUID),
                    namesForAttribute(issueIds, EQUIPMENT_FOR_MEASUREMENTS_ATTRIBUTE_UUID),
                    BiFunction { protection: List<String>, equipment: List<String> -> protection to equipment }
                )
            }

    /**
     * Issue ids here come from issueProvider, while getPointsNumber reads issue ids from the
     * task's issues collection attribute instead.
     */
    private fun getIssueIds(taskId: String) = issueProvider.getIssuesForTask(taskId)
        .map { it.map { issue -> issue.uuid } }
    /**
     * Collections are fetched per issue with flatMap, so the order of the names follows emission
     * order, not issueIds order. The distinct step applies to ids, not names: an object referenced
     * by two issues yields one name, but two objects that share a name both appear. An empty
     * issueIds list gives an empty list.
     */
    private fun namesForAttribute(issueIds: List<String>, attrId: String) =
        Single.just(issueIds)

            .flattenAsObservable { it }

            .flatMap {  objectId ->
                objectDao.getCollectionByObjectIdAndAttributeId(objectId, attrId)
                    .toObservable()
            }

            .toList()

            .map      { it.flatten() }
            .map      { it.map { it.refId } }
            .map      { it.distinct() }

            .flattenAsObservable { it }

            .flatMap {  objectId -> objectDao.getObjectById(objectId).toObservable()   }

            .toList()

            .map { it.map { it.name } }


    /**
     * Sums each issue's point reference count; for example, issues with 3 and 0 points give 3, and
     * a task with no issues gives 0 because the sum of an empty list is zero.
     */
    private fun getPointsNumber(taskId: String): Single<Int> =
        collectionDao.getRefIds(taskId, ISSUES_OF_SURVEY_ATTRIBUTE_UUID)
            .flattenAsFlowable { it }
            .flatMap {   issueId ->
                collectionDao.countRefs(issueId, RO_POINTS_FOR_SURVEY_ATTRIBUTE_UUID)
                    .toFlowable()
            }
            .toList()
            .map { it.sum() }


    private fun getTaskProgress(taskId: String, classId: String) =
            taskProgressCounter.getTaskProgress(taskId, classId)


    /**
     * Any class id other than the two task entity ids, including an unknown one, falls through to
     * the preliminary survey name.
     */
    private fun userTypeName(classId: String): String {
        return if (classId == IO_TASK_ENTITY_UUID)
            context.getString(R.string.engineerSurveyUserName)

        else if (classId == RO_TASK_ENTITY_UUID)
            context.getString(R.string.radiationSurveyUserName)

        else context.getString(R.string.preliminarySurveyUserName)
    }
}
