/*
 * Resolves, stores and loads measure types and measurements for the point being edited, building
 * on EditPointRepository's edited-point stream, ObjectDao queries and ResourceRepository display
 * names. The current measure type is resolved in up to three steps: the last stored selection,
 * then the issue's results-format attribute, then the point's planned measure type. The resolved
 * type is cached in MeasureTypeProvider. Measurement edits are written back by copying the edited
 * point and marking its attributes changed. Past measures are read from the point's collection
 * attribute chosen by measure type, with database work on the IO scheduler and results delivered
 * on the UI scheduler.
 */
package com.torvinix.data.service.preview.ro

import com.torvinix.data.service.preview.mapper.CommonMeasureMapper
import com.torvinix.data.service.preview.provider.IssueExecutionProvider
import com.torvinix.data.service.preview.provider.MeasureTypeProvider
import com.torvinix.data.service.uuids.ALPHA_OBJECT_UUID
import com.torvinix.data.service.uuids.BETA_OBJECT_UUID
import com.torvinix.data.service.uuids.GAMMA_OBJECT_UUID
import com.torvinix.data.service.uuids.POINT_ALPHA_OBJECT_UUID
import com.torvinix.data.service.uuids.POINT_BETA_OBJECT_UUID
import com.torvinix.data.service.uuids.POINT_GAMMA_OBJECT_UUID
import com.torvinix.data.service.uuids.POINT_SAMPLE_OBJECT_UUID
import com.torvinix.data.service.uuids.POINT_SWAB_OBJECT_UUID
import com.torvinix.data.service.uuids.RESULTS_OF_SAMPLE_TAKING_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RESULT_OF_RADIATION_MEASUREMENTS_IN_POINT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RESULT_OF_TAKING_SMEAR_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RO_RESULTS_FORMAT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.SAMPLE_OBJECT_UUID
import com.torvinix.data.service.uuids.SWAB_OBJECT_UUID
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import com.torvinix.domain.entity.rooms.detail.room3d.points.EditablePoint
import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure
import com.torvinix.domain.entity.rooms.detail.room3d.points.editRo.MeasureType
import com.torvinix.domain.repository.EditPointRepository
import com.torvinix.domain.repository.EditRoDataRepository
import com.torvinix.domain.repository.ResourceRepository
import com.torvinix.domain.system.SchedulersProvider
import io.reactivex.Observable
import timber.log.Timber
import javax.inject.Inject

class EditRoDataRepositoryImpl @Inject constructor(
    private val editPointRepository: EditPointRepository,
    private val measureMapper: CommonMeasureMapper,
    private val measureTypeProvider: MeasureTypeProvider,
    private val schedulers: SchedulersProvider,
    private val objectDao: ObjectDao,
    private val issueProvider: IssueExecutionProvider,
    private val resourceRepository: ResourceRepository
) : EditRoDataRepository {
    /**
     * Completes without emitting anything, so subscribers get no initial value from this method.
     */
    override fun getInitNucluid(): Observable<PointMeasure> = Observable.empty<PointMeasure>()

    /**
     * For each point that getPointForEdit emits, builds a copy holding the new measure and marks
     * it as changed. It then emits that measure back, so callers receive exactly what was stored.
     * Nothing is written until the result is subscribed.
     */
    override fun measureChanged(measure: PointMeasure): Observable<PointMeasure> {
        return editPointRepository.getPointForEdit()
            .map { it.copy(pointMeasure = measure) }
            .doOnNext { point -> editPointRepository.setPointAttributesChanged(point) }
            .map { it.pointMeasure }
    }

    // When nothing was selected, falls back to the issue's format, then to the plan's measure type
    override fun getLastMeasureType() = editPointRepository.getLastMeasureType().flatMap {
        if (it is MeasureType.NotSelected)
            fromIssueMeasureType() else Observable.just(it)
    }.flatMap {
            // The second check covers the case where the issue step also gives NotSelected, for
            // example with no issue or an unknown format id. Whatever comes out, including a final
            // NotSelected, is cached in measureTypeProvider.
            if (it is MeasureType.NotSelected) fromMeasureInPlan() else
                Observable.just(it)
        }.doOnNext { measureTypeProvider.measureType = it }

    private fun fromIssueMeasureType(): Observable<MeasureType> {
        // An empty issue provider skips the database lookup entirely. Otherwise the issue is
        // loaded by issueId on the IO scheduler and the result is observed on the UI scheduler.
        return if (issueProvider.value.isEmpty()) Observable.just(MeasureType.NotSelected)
        else objectDao.getObjectWithAttributesById(issueProvider.value.issueId)
            .map { measureTypeFromObjectWithAttributes(it) }.toObservable()
            .subscribeOn(schedulers.io())
            .observeOn(schedulers.ui())
    }

    private fun measureTypeFromObjectWithAttributes(issue: ObjectWithAttributeInfo): MeasureType {
        // A missing attribute, a null reference and an empty reference id all collapse to
        // NotSelected. Only a non-empty id reaches the lookup.
        return issue.attrById(RO_RESULTS_FORMAT_ATTRIBUTE_UUID)?.referencedObjectId
            .let { if (it.isNullOrEmpty()) MeasureType.NotSelected
        else issueEntityIdToSealedClass(it) }
    }

    /**
     * Matches the POINT_* ids that an issue's results-format attribute refers to. These are a
     * separate set from the ids checked in toSealedClass. Any unmatched id gives NotSelected.
     */
    private fun issueEntityIdToSealedClass(uuid: String?): MeasureType {
        return when (uuid) {
            POINT_ALPHA_OBJECT_UUID -> MeasureType.DensityOfFluxAlphaParticleMeasure(resourceRepository.getAlphaParticlesMeasureName())
            POINT_BETA_OBJECT_UUID -> MeasureType.DensityOfFluxBetaParticleMeasure(resourceRepository.getBetaParticlesMeasureName())
            POINT_GAMMA_OBJECT_UUID -> MeasureType.MedGammaMeasure(resourceRepository.getMedGammaMeasureName())
            POINT_SWAB_OBJECT_UUID -> MeasureType.Swab(resourceRepository.getSwabMeasureName())
            POINT_SAMPLE_OBJECT_UUID -> MeasureType.Sampling(resourceRepository.getSamplingMeasureName())
            else -> MeasureType.NotSelected
        }
    }

    /**
     * This is the last fallback. It maps the edited point's planned measure type uuid through
     * toSealedClass.
     */
    private fun fromMeasureInPlan(): Observable<MeasureType> {
        return editPointRepository.getPointForEdit()
            .map { toSealedClass(it.measureTypeInPlan.uuid) }
    }

    private fun toSealedClass(uuid: String?) = when (uuid) {
        ALPHA_OBJECT_UUID -> MeasureType.DensityOfFluxAlphaParticleMeasure(resourceRepository.getAlphaParticlesMeasureName())
        BETA_OBJECT_UUID -> MeasureType.DensityOfFluxBetaParticleMeasure(resourceRepository.getBetaParticlesMeasureName())
        GAMMA_OBJECT_UUID -> MeasureType.MedGammaMeasure(resourceRepository.getMedGammaMeasureName())
        SWAB_OBJECT_UUID -> MeasureType.Swab(resourceRepository.getSwabMeasureName())
        SAMPLE_OBJECT_UUID -> MeasureType.Sampling(resourceRepository.getSamplingMeasureName())
        else -> MeasureType.NotSelected
    }

    /**
     * The last measure type is stored as soon as this method is called, not on subscription. With
     * withWipeData, EmptyMeasure is written into the point only when the returned Observable is
     * subscribed, and the stream then emits measureType.
     */
    override fun setMeasureType(measureType: MeasureType, withWipeData: Boolean):
            Observable<MeasureType> {
        editPointRepository.setLastMeasureType(measureType)
        return if (withWipeData) measureChanged(PointMeasure.EmptyMeasure).map { measureType }
        else Observable.just(measureType)
    }

    /**
     * Loads the point's collection for this type and maps each entry to a measure. It keeps only
     * entries that pass the type's filterPredicate and have a date, then picks the latest, so
     * dates 10 and 12 yield the one dated 12. If nothing qualifies, EmptyMeasure is filtered out
     * and nothing is emitted for that point. Errors are logged and still passed downstream.
     */
    override fun getLastMeasureOfType(measureType: MeasureType): Observable<PointMeasure> {
        return editPointRepository.getPointForEdit()
            .observeOn(schedulers.io())
            .flatMap { objectDao.getCollectionObjects(it.id, collectionIdForMeasureType(measureType)).toObservable() }
            .map { list -> list.map { measureMapper.toMeasure(it) } }
            .map { list -> list.filter { measureType.filterPredicate(it) && it.measureDate != null }.maxByOrNull { it.measureDate!! } ?: PointMeasure.EmptyMeasure }
            .filter { it !is PointMeasure.EmptyMeasure }
            .doOnError { Timber.e(it) }
            .subscribeOn(schedulers.io())
            .observeOn(schedulers.ui())
    }

    /**
     * Uses the same load and mapping as getLastMeasureOfType, but without filtering by predicate
     * or date. It emits the whole mapped list, which may be empty.
     */
    override fun getLastNucluidsOfType(measureType: MeasureType): Observable<List<PointMeasure>> {
        return editPointRepository.getPointForEdit()
            .observeOn(schedulers.io())
            .flatMap { objectDao.getCollectionObjects(it.id, collectionIdForMeasureType(measureType)).toObservable() }
            .map { list -> list.map { measureMapper.toMeasure(it) } }
            .map { possibleNucluids -> possibleNucluids }
            .doOnError { Timber.e(it) }
            .subscribeOn(schedulers.io())
            .observeOn(schedulers.ui())
    }

    /**
     * Gamma, alpha, beta and every other type, NotSelected included, share the
     * radiation-measurement collection. Only Swab and Sampling read their own collections.
     */
    private fun collectionIdForMeasureType(measureType: MeasureType): String {
        return when (measureType) {
            is MeasureType.MedGammaMeasure,
            is MeasureType.DensityOfFluxAlphaParticleMeasure -> RESULT_OF_RADIATION_MEASUREMENTS_IN_POINT_ATTRIBUTE_UUID
            is MeasureType.DensityOfFluxBetaParticleMeasure -> RESULT_OF_RADIATION_MEASUREMENTS_IN_POINT_ATTRIBUTE_UUID
            is MeasureType.Swab -> RESULT_OF_TAKING_SMEAR_ATTRIBUTE_UUID
            is MeasureType.Sampling -> RESULTS_OF_SAMPLE_TAKING_ATTRIBUTE_UUID
            else -> RESULT_OF_RADIATION_MEASUREMENTS_IN_POINT_ATTRIBUTE_UUID
        }
    }

    /**
     * Emits the edited point's current measure, and skips the emission when that measure is
     * EmptyMeasure.
     */
    override fun getInitMeasure(): Observable<PointMeasure> {
        return editPointRepository.getPointForEdit()
            .map { it.pointMeasure }
            .filter { it !is PointMeasure.EmptyMeasure }
    }
}
