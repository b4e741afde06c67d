/*
 * Gives the nuclide picker its data: it loads every nuclide object for the nuclide entity from the
 * database and keeps only the gamma emitters with a long enough half-life, sorted by name. It also
 * supplies and saves the nuclide vector of the current point measurement through
 * PointMeasureRepository. Database reads run on the io scheduler and deliver results on the ui
 * scheduler.
 */
package com.torvinix.data.service.preview.ro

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
import com.torvinix.domain.entity.rooms.detail.room3d.points.VectorNucluidItem
import com.torvinix.domain.repository.AddNucluidRepository
import com.torvinix.domain.repository.PointMeasureRepository
import com.torvinix.domain.system.SchedulersProvider
import io.reactivex.Observable
import javax.inject.Inject

class AddNucluidRepositoryImpl @Inject constructor(
    private val objectDao: ObjectDao,
    private val pointMeasureRepository: PointMeasureRepository,
    private val schedulers: SchedulersProvider
) : AddNucluidRepository {

    override fun loadAllNucluids(): Observable<List<Nucluid>> {
        // A nuclide passes if it is gamma-emitting and any one half-life unit reaches its
        // threshold. The thresholds of 2 years, 730 days and 17520 hours are the same span, taking
        // 365 days per year and 24 hours per day. For example, 800 days passes even when the years
        // and hours values are null.
        return objectDao.getObjectsWithAttributesByEntityId(NUCLUID_ENTITY_UUID)
            .map { list -> list.map { toNucluid(it) } }
            .map { list ->
                list.filter { nucluid ->
                    nucluid.isGammaEmitting == true && (nucluid.halfLifeYears.moreThanOrEqual(2) ||
                            nucluid.halfLifeDays.moreThanOrEqual(730) ||
                            nucluid.halfLifeHours.moreThanOrEqual(17520))
                }
            }
            .map { list -> list.sortedBy { it.name } }
            .toObservable()
            .subscribeOn(schedulers.io())
            .observeOn(schedulers.ui())
    }

    /**
     * A null value counts as below the threshold, so a missing half-life attribute never lets a
     * nuclide pass.
     */
    private fun Double?.moreThanOrEqual(other: Int): Boolean {
        return this != null && this >= other
    }

    private fun toNucluid(objectEntity: ObjectWithAttributeInfo): Nucluid {
        val id = objectEntity.objectEntity.id
        val name = objectEntity.objectEntity.name
        val halfLifeDays = objectEntity.attrById(HALF_LIFE_DAYS_ATTRIBUTE_UUID)?.valueNumber
        val halfLifeHours = objectEntity.attrById(HALF_LIFE_HOURS_ATTRIBUTE_UUID)?.valueNumber
        val halfLifeYears = objectEntity.attrById(HALF_LIFE_YEARS_ATTRIBUTE_UUID)?.valueNumber
        // A missing gamma attribute compares null with the object id, which gives false.
        val isGammaEmitting =
            objectEntity.attrById(NUCLUID_GAMMA_EMITTING_ATTRIBUTE_UUID)?.referencedObjectId ==
                    YES_KIRO_AND_RAD_SITUATION_OBJECT_UUID

        return Nucluid(
            id = id,
            name = name,
            halfLifeYears = halfLifeYears,
            halfLifeDays = halfLifeDays,
            halfLifeHours = halfLifeHours,
            isGammaEmitting = isGammaEmitting
        )
    }

    override fun loadAddedNucluids(): Observable<NucluidVector> {
        // With no change recorded, the vector comes from the initial measure. Otherwise take(1)
        // emits only the latest changed vector and then completes.
        return if (!pointMeasureRepository.isNucluidChanged())
            getInitialNucluidVector()
        else
            pointMeasureRepository.nucluidChanged()
                .take(1L)
    }

    private fun getInitialNucluidVector(): Observable<NucluidVector> {
        return pointMeasureRepository.getInitMeasure()
            .map { it.nucluidVector ?: NucluidVector() }
            .subscribeOn(schedulers.io())
            .observeOn(schedulers.ui())
    }

    override fun saveNucluidVector(vector: List<VectorNucluidItem>) {
        pointMeasureRepository.saveNucluidVector(NucluidVector("", vector))
    }
}
