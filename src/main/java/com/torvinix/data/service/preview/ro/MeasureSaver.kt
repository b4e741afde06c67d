/*
 * Saves and deletes point measurements as local database objects using Rx chains. Both saveMeasure
 * overloads run the same sequence. They assign an id and executor, insert the measure object, and
 * save its nucluid vector and attributes. They then link the measure to the room's RO data object,
 * add references into the point, issue-execution and task collections, and ask the RO data
 * provider to recount. The overloads differ in how the target point is found and in whether
 * measureChanges is notified on completion.
 */
package com.torvinix.data.service.preview.ro

import com.torvinix.data.models.searchModels.ModelRef
import com.torvinix.data.service.preview.NucluidVectorSaver
import com.torvinix.data.service.preview.mapper.CommonMeasureMapper
import com.torvinix.data.service.preview.provider.EditedPointProvider
import com.torvinix.data.service.preview.provider.IssueExecutionProvider
import com.torvinix.data.service.preview.provider.RoomRoDataProvider
import com.torvinix.data.service.uuids.RESULT_OF_RADIATION_MEASUREMENTS_IN_POINT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RESULT_OF_TAKING_SMEAR_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RESULTS_OF_SAMPLE_TAKING_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_SURVEY_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_SURVEYS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RO_DATA_FOR_APPROVALS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.SURVEYS_OF_TASK_ATTRIBUTE_UUID
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.entity.AttributeInfoEntity
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import com.torvinix.data.storage.database.repository.synchronization.CollectionRepository
import com.torvinix.data.storage.prefs.AppPrefsProvider
import com.torvinix.data.toothpick.qualifier.MeasureChangesQualifier
import com.torvinix.data.toothpick.qualifier.RoomInfoQualifier
import com.torvinix.domain.entity.rooms.detail.drawing.ConsumerWrapper
import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure
import com.torvinix.domain.entity.rooms.detail.room3d.points.SelectedPoint
import com.torvinix.domain.entity.rooms.list.RoomInfo
import io.reactivex.Completable
import io.reactivex.Observable
import timber.log.Timber
import java.util.UUID
import javax.inject.Inject

/**
 * roomInfo supplies the task id used for task links. editedPointProvider supplies the point read
 * by notifyMeasureChanged and the default save target.
 */
class MeasureSaver @Inject constructor(
    @RoomInfoQualifier
    private val roomInfo: RoomInfo,
    @MeasureChangesQualifier
    private val measureChanges: ConsumerWrapper<String>,
    private val measureMapper: CommonMeasureMapper,
    private val appPrefs: AppPrefsProvider,
    private val roomRoDataProvider: RoomRoDataProvider,
    private val objectDao: ObjectDao,
    private val nucluidVectorSaver: NucluidVectorSaver,
    private val issueExecutionProvider: IssueExecutionProvider,
    private val collectionRepository: CollectionRepository,
    private val editedPointProvider: EditedPointProvider
) {

    /**
     * Pushes the edited point's id to measureChanges. It does nothing when the edited point is not
     * a SelectedPointValue or the safe-call chain yields null.
     */
    fun notifyMeasureChanged() {
        (editedPointProvider.point as? SelectedPoint.SelectedPointValue)?.value?.id
            ?.let { measureChanges.accept(it) }
    }

    /**
     * The default point is read from editedPointProvider at call time and captured in
     * currentPoint, so the cast below sees the same point the filter checked. An EmptyMeasure or a
     * non-value point leaves the stream empty: nothing is saved, yet the Completable still
     * completes and notifyMeasureChanged runs.
     */
    fun saveMeasure(pointMeasure: PointMeasure, point: SelectedPoint = editedPointProvider.point): Completable {
        val currentPoint = point
        return Observable.just(pointMeasure)
            .filter { it != PointMeasure.EmptyMeasure }
            .filter { currentPoint is SelectedPoint.SelectedPointValue }
            .map { createMeasureObjectAndReturnIt(it) }
            .doOnNext { saveMeasureObject(it) }
            .let {
                // Attribute saving wraps the upstream, so the point-collection and issue-execution
                // inserts for a measure happen only after its vector, attributes and RO data link
                // are stored. The cast only runs on values that passed the SelectedPointValue
                // filter.
                saveMeasureAttributes(it)
                    .doOnNext { saveMeasureToPointCollection(it, (currentPoint as SelectedPoint.SelectedPointValue).value.id) }
                    .doOnNext { addMeasureToIssueExecution(it) }
            }
            .flatMap { roomRoDataProvider.recountRoomRoData(it) }
            .ignoreElements()
            .doOnComplete { notifyMeasureChanged() }
            .doOnError { Timber.e(it) }
    }

    /**
     * Same chain as the overload above, but the caller names the point id directly. No point
     * filter applies, and measureChanges is not notified on completion.
     */
    fun saveMeasure(pointMeasure: PointMeasure, pointId: String): Completable {
        return Observable.just(pointMeasure)
            .filter { it != PointMeasure.EmptyMeasure }
            .map { createMeasureObjectAndReturnIt(it) }
            .doOnNext { saveMeasureObject(it) }
            .let {
                saveMeasureAttributes(it)
                    .doOnNext { saveMeasureToPointCollection(it, pointId) }
                    .doOnNext { addMeasureToIssueExecution(it) }
            }
            .flatMap { roomRoDataProvider.recountRoomRoData(it) }
            .ignoreElements()
            .doOnError { Timber.e(it) }
    }

    /**
     * The measure's object row is deleted only after the nucluid vector deletion completes; if
     * that deletion fails, the object stays.
     */
    fun deleteMeasure(pointMeasure: PointMeasure) =
        nucluidVectorSaver.deleteNucluidVectorFromMeasure(pointMeasure)
            .doOnComplete { objectDao.deleteById(pointMeasure.id) }

    private fun saveMeasureToPointCollection(measure: PointMeasure, pointId: String) {
        // Chooses which point attribute holds this kind of measure; the measure id is then
        // appended to that collection on the point.
        val attrId = when (measure) {
            is PointMeasure.MeasureInPoint -> RESULT_OF_RADIATION_MEASUREMENTS_IN_POINT_ATTRIBUTE_UUID
            is PointMeasure.SwabMeasure -> RESULT_OF_TAKING_SMEAR_ATTRIBUTE_UUID
            is PointMeasure.SamplingMeasure -> RESULTS_OF_SAMPLE_TAKING_ATTRIBUTE_UUID
            else -> ""
        }
        collectionRepository.insertToCollection(pointId, attrId, 9, measure.id)
    }

    /**
     * Deferred so the inner chain is assembled per subscription. Order matters: the vector id is
     * set before the vector is saved, and the measure attributes are inserted only after that save
     * emits.
     */
    private fun saveMeasureAttributes(observable: Observable<PointMeasure>) =
        Observable.defer {
            observable
                .map { nucluidVectorSaver.setNucluidVectorIdIfNotExists(it) }
                .flatMap { nucluidVectorSaver.saveNucluidsVector(it) }
                .doOnNext { objectDao.insertAttributes(measureMapper.toAttributesForSave(it)) }
                .flatMap { saveRoDataMeasureAttribute(it) }
        }

    /**
     * Fetches or creates the room's RO data object, writes the measure's link attribute, and adds
     * the RO data to the issue execution and task. It then re-emits the same measure so the outer
     * chain continues with it.
     */
    private fun saveRoDataMeasureAttribute(measure: PointMeasure) =
        Observable.defer {
            roomRoDataProvider.getRoomRoDataOrCreate()
                .doOnSuccess {
                    saveRoDataAttribute(it, measure.id)
                    addRoDataToExecution(it.objectEntity.id)
                    addRoDataToTask(it.objectEntity.id, roomInfo.taskId)
                }
                .map { measure }
                .toObservable()
        }

    private fun saveRoDataAttribute(it: ObjectWithAttributeInfo, measureId: String) {
        createRoDataAttribute(it, measureId)
            .let { objectDao.insertAttribute(it) }
    }

    /**
     * Builds a ROOM_SURVEY attribute owned by the measure and flagged updated. Its value is a
     * ModelRef to the RO data object, carrying that object's id and name.
     */
    private fun createRoDataAttribute(it: ObjectWithAttributeInfo, measureId: String) =
        AttributeInfoEntity(
            ROOM_SURVEY_ATTRIBUTE_UUID,
            measureId,
            "",
            8,
            updated = true
        ).apply {
            setValue(ModelRef(
                it.objectEntity.id,
                it.objectEntity.name,
                null
            ))
        }

    /**
     * No task link is made when roomInfo has no task id.
     */
    private fun addRoDataToTask(roomRoDataId: String, taskId: String?) {
        taskId?.let {
            collectionRepository.insertToCollection(it, SURVEYS_OF_TASK_ATTRIBUTE_UUID, 10, roomRoDataId)
        }
    }

    private fun addMeasureToIssueExecution(measure: PointMeasure) =
        addDataToIssueExecution(measure.id, RO_DATA_FOR_APPROVALS_ATTRIBUTE_UUID)

    private fun addRoDataToExecution(roomRoDataId: String) =
        addDataToIssueExecution(roomRoDataId, ROOM_SURVEYS_ATTRIBUTE_UUID)

    /**
     * Inserts only when the issue execution has a non-empty id; otherwise the reference is dropped
     * without error.
     */
    private fun addDataToIssueExecution(refId: String, attrId: String) {
        if (issueExecutionProvider.value.id.isNotEmpty()) {
            collectionRepository.insertToCollection(
                issueExecutionProvider.value.id,
                attrId,
                10, refId
            )
        }
    }

    /**
     * Mutates the measure in place. An existing id is kept, so saving again writes the same
     * object, while a measure with an empty id gets a random UUID. The executor is overwritten
     * with the current user on every save.
     */
    private fun createMeasureObjectAndReturnIt(measure: PointMeasure) = measure.also {
        if (measure.id.isEmpty()) {
            measure.id = UUID.randomUUID().toString()
        }
        measure.executor = PointMeasure.Executor(appPrefs.getCurrentUser().id, appPrefs.getCurrentUser().fullName)
    }

    /**
     * Inserts the measure's object row; in both save chains this happens before any attributes are
     * written.
     */
    private fun saveMeasureObject(measure: PointMeasure) {
        measureMapper.toObjectEntity(measure)
            .let { objectDao.insert(it) }
    }

}
