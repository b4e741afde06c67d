/*
 * Provides nuclide data for editing the current point measure. It loads reference nuclides from
 * ObjectDao, filters and sorts them, reads the vector attached to the measure held by
 * MeasureProvider, and writes an edited item list back through MeasureSaver. Each method reads
 * measureProvider.nucluid when it is called, not when the result is subscribed, so it uses
 * whatever measure the provider holds at that moment. The load and save chains do their work on
 * the io scheduler and deliver results on the ui scheduler.
 */
package com.torvinix.data.service.preview.ro

import com.torvinix.data.extension.flattenFilter
import com.torvinix.data.extension.flattenMap
import com.torvinix.data.service.preview.provider.MeasureProvider
import com.torvinix.data.service.uuids.HALF_LIFE_DAYS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.HALF_LIFE_HOURS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.HALF_LIFE_YEARS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.NUCLUID_ENTITY_UUID
import com.torvinix.data.service.uuids.NUCLUID_GAMMA_EMITTING_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.YES_KIRO_AND_RAD_SITUATION_OBJECT_UUID
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import com.torvinix.domain.entity.rooms.detail.room3d.points.Nucluid
import com.torvinix.domain.entity.rooms.detail.room3d.points.NucluidVector
import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure
import com.torvinix.domain.entity.rooms.detail.room3d.points.VectorNucluidItem
import com.torvinix.domain.repository.EditNucluidRepository
import com.torvinix.domain.system.SchedulersProvider
import io.reactivex.Completable
import io.reactivex.Observable
import javax.inject.Inject

class EditNucluidRepositoryImpl @Inject constructor(
    private val measureProvider: MeasureProvider,
    private val objectDao: ObjectDao,
    private val schedulers: SchedulersProvider,
    private val measureSaver: MeasureSaver
) : EditNucluidRepository {

    /**
     * Keeps only gamma-emitting nuclides with a half-life of at least two years in any one unit:
     * 730 days and 17,520 hours (730 × 24) are the same span. For example, years null and days 800
     * is kept, but any nuclide whose gamma flag is false is dropped whatever its half-life. The
     * survivors are sorted by name.
     */
    override fun loadAllNucluids(): Observable<List<Nucluid>> = objectDao
        .getObjectsWithAttributesByEntityId(NUCLUID_ENTITY_UUID)
        .flattenMap { it.toNucluid() }
        .flattenFilter { nucluid ->
            nucluid.isGammaEmitting == true &&
                    (nucluid.halfLifeYears.moreThanOrEqual(2) ||
                            nucluid.halfLifeDays.moreThanOrEqual(730) ||
                            nucluid.halfLifeHours.moreThanOrEqual(17_520))
        }.map { it.sortedBy { nucluid -> nucluid.name } }
        .toObservable()
        .subscribeOn(schedulers.io())
        .observeOn(schedulers.ui())

    /**
     * A null value never meets the threshold, so a missing half-life attribute cannot qualify a
     * nuclide by itself.
     */
    private fun Double?.moreThanOrEqual(value: Int) = this != null && this >= value

    /**
     * The gamma flag is true only when the attribute references the YES object; a missing
     * attribute or any other reference gives false.
     */
    private fun ObjectWithAttributeInfo.toNucluid() = Nucluid(
        id = objectEntity.id,
        name = objectEntity.name,
        halfLifeYears = attrById(HALF_LIFE_YEARS_ATTRIBUTE_UUID)?.valueNumber,
        halfLifeDays = attrById(HALF_LIFE_DAYS_ATTRIBUTE_UUID)?.valueNumber,
        halfLifeHours = attrById(HALF_LIFE_HOURS_ATTRIBUTE_UUID)?.valueNumber,
        isGammaEmitting = attrById(NUCLUID_GAMMA_EMITTING_ATTRIBUTE_UUID)
            ?.referencedObjectId == YES_KIRO_AND_RAD_SITUATION_OBJECT_UUID
    )


    override fun loadAddedNucluids(): Observable<NucluidVector> = getInitialNucluidVector()

    /**
     * Completes without emitting when the provider's nucluid is not a MeasureInPoint; a measure
     * without a vector yields an empty NucluidVector.
     */
    private fun getInitialNucluidVector(): Observable<NucluidVector> =
        Observable.just(measureProvider.nucluid).ofType(PointMeasure.MeasureInPoint::class.java)
            .map { it.nucluidVector ?: NucluidVector() }
            .subscribeOn(schedulers.io())
            .observeOn(schedulers.ui())

    /**
     * If the measure has no nucluid vector, an empty one is created to hold the items. A
     * measure flagged needToDelete is deleted instead of saved. Emits nothing and completes at
     * once when the provider's nucluid is not a MeasureInPoint.
     */
    override fun saveNucluidVector(vector: List<VectorNucluidItem>): Completable =
        Observable.just(measureProvider.nucluid).ofType(PointMeasure.MeasureInPoint::class.java)
            .map { it.copy(nucluidVector = (it.nucluidVector ?: NucluidVector()).copy(items = vector)) }
            .flatMapCompletable { if (it.needToDelete) measureSaver.deleteMeasure(it) else measureSaver.saveMeasure(it) }
            .subscribeOn(schedulers.io())
            .observeOn(schedulers.ui())

    /**
     * Unlike the other methods, this sets no schedulers, so it emits on the subscribing thread.
     */
    override fun getExecutor(): Observable<PointMeasure.Executor> =
        Observable.just(measureProvider.nucluid.executor)

}
