/*
 * Answers whether measurements at a survey point have been done, as RxJava Singles built from
 * ObjectDao lookups. The RO check gathers the point's radiation, smear and sample results, keeps
 * those whose executor is the current user, and is true when any of them is created. The IO check
 * asks whether any IO-point result has a date and a created object; while an issue execution is
 * set, the point must also be among that execution's survey places.
 */
package com.torvinix.data.service.preview.mapper

import com.torvinix.data.extension.isNotEmpty
import com.torvinix.data.service.preview.provider.IssueExecutionProvider
import com.torvinix.data.service.preview.ro.RoDataAttributeSaver
import com.torvinix.data.service.uuids.CLASS_OF_OBJECT_THAT_OWNS_RESULTS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.COLLECTIONS_OF_OBJECTS_RESULTS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.DATE_TIME_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.EXECUTOR_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.IO_POINT_ENTITY_UUID
import com.torvinix.data.service.uuids.RESULTS_OF_SAMPLE_TAKING_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RESULT_FORMAT_ENTITY_UUID
import com.torvinix.data.service.uuids.RESULT_OF_RADIATION_MEASUREMENTS_IN_POINT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RESULT_OF_TAKING_SMEAR_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RO_DATA_FOR_APPROVALS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.SURVEYS_OF_TASK_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.SURVEY_PLACES_IN_ROOM_ATTRIBUTE_UUID
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.entity.stringValue
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import com.torvinix.data.storage.prefs.AppPrefsProvider
import com.torvinix.data.toothpick.qualifier.RoomInfoQualifier
import com.torvinix.domain.entity.rooms.list.RoomInfo
import io.reactivex.Single
import javax.inject.Inject

class PointPerformedMapper @Inject constructor(
        private val issueExecutionProvider: IssueExecutionProvider,
        @RoomInfoQualifier private val room: RoomInfo,
        private val roDataSaver: RoDataAttributeSaver,
        private val objectDao: ObjectDao,
        private val prefs: AppPrefsProvider
) {

    /**
     * An empty list gives false, so a point with no results by the current user is not performed.
     */
    fun isRoPointMeasurePerformed(pointId: String): Single<Boolean> {
        return loadAllUserMeasuresOfPoint(pointId)
                .map { it.any { measure -> measure.objectEntity.created } }
    }

    fun isIoPointMeasurePerformed(pointId: String): Single<Boolean> {
        // The provider's value is read when this method is called, not when the returned Single is
        // subscribed.
        return if (issueExecutionProvider.value.isEmpty()) {
            isPointPerformedWithoutIssueExecution(pointId)
        } else {
            isPointPerformedInIssueExecution(pointId)
        }
    }

    private fun isPointPerformedInIssueExecution(pointId: String): Single<Boolean> {
        // Both lookups always run. The result is their AND, so a point in the survey places with
        // no dated, created result is still false.
        return objectDao.getCollectionByObjectIdAndAttributeId(issueExecutionProvider.value.id, SURVEY_PLACES_IN_ROOM_ATTRIBUTE_UUID)
                .map { it.map { information -> information.refId } }
                .map { it.contains(pointId) }
                .flatMap { containsPoint ->
                    return@flatMap isPointPerformedWithoutIssueExecution(pointId).map { it && containsPoint }
                }
    }

    // A point counts as performed when any IO point result of it has a date and its object was created
    private fun isPointPerformedWithoutIssueExecution(pointId: String): Single<Boolean> {
        return objectDao.getObjectsWithAttributesByEntityId(RESULT_FORMAT_ENTITY_UUID)
                .flattenAsObservable { it }
                .filter { it.attrById(CLASS_OF_OBJECT_THAT_OWNS_RESULTS_ATTRIBUTE_UUID)?.valueString == IO_POINT_ENTITY_UUID }
                .map { it.attrById(COLLECTIONS_OF_OBJECTS_RESULTS_ATTRIBUTE_UUID).stringValue() }
                .flatMap { objectDao.getCollectionByObjectIdAndAttributeId(pointId, it).toObservable() }
                .flatMapIterable { it }
                .map { it.refId to (objectDao.getAttributeInfoSync(it.refId, DATE_TIME_ATTRIBUTE_UUID)?.valueDateTime ?: "") }
                .filter { (obj, date) -> date.isNotEmpty() && objectDao.isCreated(obj) > 0 }
                .isNotEmpty()
    }

    private fun loadAllUserMeasuresOfPoint(pointId: String): Single<List<ObjectWithAttributeInfo>> {
        // The three collections are merged into one stream. Emission order is not fixed, but the
        // caller only tests any(), so order does not matter.
        return objectDao.getCollectionObjects(pointId, RESULT_OF_RADIATION_MEASUREMENTS_IN_POINT_ATTRIBUTE_UUID)
                .mergeWith(objectDao.getCollectionObjects(pointId, RESULT_OF_TAKING_SMEAR_ATTRIBUTE_UUID))
                .mergeWith(objectDao.getCollectionObjects(pointId, RESULTS_OF_SAMPLE_TAKING_ATTRIBUTE_UUID))
                .flatMapIterable { it }
                .filter { it.attrById(EXECUTOR_ATTRIBUTE_UUID)?.valueModelRef?.id == prefs.currentUser.id }
                .toList()
    }

    private fun loadTaskMeasuresIds(taskId: String): Single<List<String>> {
        // Each survey of the task is mapped to the ids of the measures that roDataSaver finds
        // referencing it, then flattened into one list. flatMapSingle may interleave the surveys,
        // so the order is not guaranteed.
        return objectDao.getCollectionByObjectIdAndAttributeId(taskId, SURVEYS_OF_TASK_ATTRIBUTE_UUID)
                .flattenAsFlowable { it }
                .flatMapSingle { roDataSaver.measuresReferencedTo(it.refId) }
                .flatMapIterable { it }
                .map { it.objectEntity.id }
                .toList()
    }

    private fun getMeasuresPerformedOnExecution(): Single<List<String>> {
        // Returns the refIds of the current execution's RO approvals collection, so an issue
        // execution must be set.
        return objectDao.getCollectionByObjectIdAndAttributeId(issueExecutionProvider.value.id, RO_DATA_FOR_APPROVALS_ATTRIBUTE_UUID)
                .map { list -> list.map { it.refId } }
    }

}
