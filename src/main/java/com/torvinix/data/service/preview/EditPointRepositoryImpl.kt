/*
 * Holds the point being edited in a replaying cache and writes its attributes, task-execution link
 * and measurement to local storage. getPointForEdit returns the cached point or loads it through
 * getFreshData, which also sets initialPoint and fills the cache. setPointAttributesChanged pushes
 * edits into the cache, and pointEdited streams them on the UI scheduler. savePoint takes the
 * current cached point, stores it, then reloads the point from storage; saveMeasures does the same
 * store steps for many points without reloading.
 */
package com.torvinix.data.service.preview

import com.jakewharton.rxrelay2.BehaviorRelay
import com.torvinix.data.service.ConstraintRepository
import com.torvinix.data.service.preview.mapper.EditablePointMapper
import com.torvinix.data.service.preview.provider.IssueExecutionProvider
import com.torvinix.data.service.preview.provider.MeasureTypeProvider
import com.torvinix.data.service.preview.ro.MeasureSaver
import com.torvinix.data.service.uuids.MEASURE_TYPES_RO_FOLDER_OBJECT_UUID
import com.torvinix.data.service.uuids.POINT_TYPE_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RO_POINT_ENTITY_UUID
import com.torvinix.data.service.uuids.SURVEY_PLACES_IN_ROOM_ATTRIBUTE_UUID
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.dao.PatternDao
import com.torvinix.data.storage.database.repository.synchronization.CollectionRepository
import com.torvinix.domain.entity.rooms.detail.room3d.points.EditablePoint
import com.torvinix.domain.entity.rooms.detail.room3d.points.MeasureAndType
import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure
import com.torvinix.domain.entity.rooms.detail.room3d.points.PointType
import com.torvinix.domain.entity.rooms.detail.room3d.points.SelectedPoint
import com.torvinix.domain.entity.rooms.detail.room3d.points.editRo.MeasureType
import com.torvinix.domain.repository.EditPointRepository
import com.torvinix.domain.repository.Room3dRepository
import com.torvinix.domain.system.SchedulersProvider
import io.reactivex.Completable
import io.reactivex.Observable
import javax.inject.Inject

class EditPointRepositoryImpl @Inject constructor(
    private val room3DRepository: Room3dRepository,
    private val schedulersProvider: SchedulersProvider,
    private val editablePointMapper: EditablePointMapper,
    private val constraintRepository: ConstraintRepository,
    private val collectionRepository: CollectionRepository,
    private val measureSaver: MeasureSaver,
    private val issueExecutionProvider: IssueExecutionProvider,
    private val measureTypeProvider: MeasureTypeProvider,
    private val patternDao: PatternDao,
    private val objectDao: ObjectDao
) : EditPointRepository {

    /**
     * Set only in getFreshData; as a lateinit property, reading it before that throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var initialPoint: EditablePoint

    /**
     * BehaviorRelay replays its last value to each new subscriber, so take(1) on it yields the
     * current point at once when one exists. Relays never complete, so take(1) is what lets
     * savePoint and getPointAndMeasureType finish.
     */
    private val cachePoint = BehaviorRelay.create<EditablePoint>()


    override fun setPointAttributesChanged(point: EditablePoint) {
        cachePoint.accept(point)
    }

    override fun pointEdited(): Observable<EditablePoint> {
        // hide() keeps callers from casting back to the relay and pushing values; share()
        // multicasts one upstream subscription.
        return cachePoint.hide()
            .share()
            .observeOn(schedulersProvider.ui())
    }

    override fun setLastMeasureType(measureType: MeasureType) {
        measureTypeProvider.measureType = measureType
    }

    override fun getLastMeasureType(): Observable<MeasureType> {
        return Observable.just(measureTypeProvider.measureType)
    }

    override fun savePoint(): Completable {
        // If nothing is cached yet, take(1) waits until a point is accepted, so the save does not
        // complete before then. refreshData runs only after the measure save completes, so it
        // reloads the point after it has been written.
        return Completable.defer {
            cachePoint.hide()
                .take(1)
                .observeOn(schedulersProvider.io())
                .doOnNext { saveAttributesOfPoint(it) }
                .doOnNext { addPointToTaskExecution(it) }
                .flatMapCompletable { measureSaver.saveMeasure(it.pointMeasure) }
                .andThen(refreshData())
                .subscribeOn(schedulersProvider.io())
                .observeOn(schedulersProvider.ui())
        }
    }

    override fun saveMeasures(
        points: List<EditablePoint>,
        measures: HashMap<String, String>
    ): Completable {
        // Any exception thrown while building the list, such as a missing id or an unparsable
        // number, is delivered by defer as an error of the returned Completable.
        return Completable.defer {
            val pointsToSave = mutableListOf<EditablePoint>()
            // Each map entry is point id to entered value; first throws NoSuchElementException
            // when no point has that id.
            measures.forEach { measure ->
                val point = points.first { it.id == measure.key }
                val pointToSave = when (point.preferredMeasureType) {
                    is MeasureType.DensityOfFluxAlphaParticleMeasure -> point.copy(
                        pointMeasure = PointMeasure.MeasureInPoint(
                            densityOfFluxAlphaParticle = measure.value.replace(',', '.').toDouble(),
                            alphaFaultRelative = point.fault?.replace(',', '.')?.toDouble()
                        )
                    )
                    is MeasureType.DensityOfFluxBetaParticleMeasure -> point.copy(
                        pointMeasure = PointMeasure.MeasureInPoint(
                            densityOfFluxBetaParticle = measure.value.replace(',', '.').toDouble(),
                            betaFaultRelative = point.fault?.replace(',', '.')?.toDouble()
                        )
                    )
                    is MeasureType.MedGammaMeasure -> point.copy(
                        pointMeasure = PointMeasure.MeasureInPoint(
                            medGamma = measure.value.replace(',', '.').toDouble(),
                            medGammaFaultRelative = point.fault?.replace(',', '.')?.toDouble())
                    )
                    else -> point
                }
                // One entry per map key, in the map's iteration order.
                pointsToSave.add(pointToSave)
            }

            // Each point gets the same attribute and task-execution writes as in savePoint, but
            // its measure is saved together with its id. The cache is not refreshed afterwards.
            Observable.just(pointsToSave)
                .observeOn(schedulersProvider.io())
                .flatMapIterable { it }
                .doOnNext { saveAttributesOfPoint(it) }
                .doOnNext { addPointToTaskExecution(it) }
                .flatMapCompletable { measureSaver.saveMeasure(it.pointMeasure, it.id) }
                .subscribeOn(schedulersProvider.io())
                .observeOn(schedulersProvider.ui())
        }
    }

    /**
     * Pairs the cached point's measure with the last measure type.
     */
    override fun getPointAndMeasureType(): Observable<MeasureAndType> {
        return cachePoint.hide()
            .take(1)
            .map { MeasureAndType(it.pointMeasure, measureTypeProvider.measureType) }
    }

    private fun addPointToTaskExecution(editablePoint: EditablePoint) {
        // The point is added to the collection only when an issue execution is present.
        if (issueExecutionProvider.value.notEmpty()) {
            collectionRepository.insertToCollection(
                issueExecutionProvider.value.id,
                SURVEY_PLACES_IN_ROOM_ATTRIBUTE_UUID,
                10,
                editablePoint.id
            )
        }
    }

    private fun saveAttributesOfPoint(point: EditablePoint) {
        val attributes = editablePointMapper.toAttributesForSave(point)
        objectDao.insertAttributes(attributes)
    }

    override fun getPointForEdit(): Observable<EditablePoint> {
        // A cached point is returned without any scheduler switch; otherwise the point is loaded
        // on io and delivered on the UI thread.
        return if (cachePoint.hasValue())
            cachePoint.take(1)
        else
            getFreshData()
                .subscribeOn(schedulersProvider.io())
                .observeOn(schedulersProvider.ui())
    }

    /**
     * Only the first edited-point emission is used. If it is not a SelectedPointValue, ofType
     * drops it and the stream completes empty, leaving the cache and initialPoint unchanged.
     */
    private fun getFreshData(): Observable<EditablePoint> {
        return room3DRepository.editedPoint
            .take(1)
            .ofType(SelectedPoint.SelectedPointValue::class.java)
            .flatMapSingle { objectDao.getObjectWithAttributesById(it.value.id) }
            .map { editablePointMapper.toPoint(it) }
            .doOnNext { initialPoint = it }
            .doOnNext { cachePoint.accept(it) }
    }

    private fun refreshData(): Completable {
        // Only completion matters here; the reload's side effects update initialPoint and the
        // cache.
        return getFreshData().ignoreElements()
    }

    /**
     * Looks up the point-type attribute's pattern, resolves the objects named by its constraints,
     * and maps each one to a PointType.
     */
    override fun getEditPointTypes(): Observable<List<PointType>> {
        return patternDao.findAttributeByEntityIdAndAttributeId(
            POINT_TYPE_ATTRIBUTE_UUID,
            RO_POINT_ENTITY_UUID
        )
            .flatMap { constraintRepository.getObjectsFromConstraints(it.constraints!!) }
            .map { it.map(editablePointMapper::toPointType) }
            .toObservable()
            .subscribeOn(schedulersProvider.io())
            .observeOn(schedulersProvider.ui())
    }

    /**
     * The fully qualified name is needed because a different MeasureType is imported. Each child
     * object of the measure-types folder becomes one entry built from its id and name.
     */
    override fun getMeasureTypes(): Observable<List<com.torvinix.domain.entity.rooms.detail.room3d.creation.MeasureType>> {
        return objectDao.getChildObjects(MEASURE_TYPES_RO_FOLDER_OBJECT_UUID)
            .map { it.map { com.torvinix.domain.entity.rooms.detail.room3d.creation.MeasureType(it.id, it.name) } }
            .toObservable()
            .subscribeOn(schedulersProvider.io())
            .observeOn(schedulersProvider.ui())
    }
}
