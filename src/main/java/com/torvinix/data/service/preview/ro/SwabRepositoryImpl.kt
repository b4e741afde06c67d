/*
 * Serves swab measures and the list of swab types. Swab types come from constraint objects of the
 * smear-type attribute on the swab entity, mapped through SwabMapper. Each measure stream comes
 * from the edited-measure data source or the changed-measure consumer and keeps only SwabMeasure
 * items. editLastSwab stores the last swab measure into the shared MeasureProvider.
 */
package com.torvinix.data.service.preview.ro

import com.torvinix.data.service.ConstraintRepository
import com.torvinix.data.service.preview.mapper.SwabMapper
import com.torvinix.data.service.preview.provider.MeasureProvider
import com.torvinix.data.service.uuids.SMEAR_TYPE_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.POINT_SWAB_ENTITY_UUID
import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure
import com.torvinix.domain.entity.rooms.detail.room3d.points.SwabType
import com.torvinix.domain.entity.rooms.detail.room3d.points.editRo.MeasureType
import com.torvinix.domain.repository.MeasureChangedConsumer
import com.torvinix.domain.repository.MeasureEditedDataSource
import com.torvinix.domain.repository.ResourceRepository
import com.torvinix.domain.repository.SwabRepository
import com.torvinix.domain.system.SchedulersProvider

import io.reactivex.Completable
import io.reactivex.Observable

import javax.inject.Inject

class SwabRepositoryImpl @Inject constructor(
        private val measureMapper: SwabMapper,
        private val schedulers: SchedulersProvider,
        private val constraintRepository: ConstraintRepository,
        private val measureChangedConsumer: MeasureChangedConsumer,
        private val measureEditedDataSource: MeasureEditedDataSource,
        private val measureProvider: MeasureProvider,
        private val resourceRepository: ResourceRepository
) : SwabRepository {


    /**
     * Each constraint object in the loaded list becomes one SwabType. The work is subscribed on
     * the io scheduler and results are delivered on the ui scheduler, so subscribers may update
     * views directly.
     */
    override fun getSwabTypes(): Observable<List<SwabType>> {
        return constraintRepository.getConstraintObjectsForAttribute(SMEAR_TYPE_ATTRIBUTE_UUID, POINT_SWAB_ENTITY_UUID)
                .map { it.map { measureMapper.toSwabType(it) } }
                .toObservable()
                .subscribeOn(schedulers.io())
                .observeOn(schedulers.ui())
    }

    /**
     * Emits the initial measure only when it is a SwabMeasure; any other kind is filtered out
     * rather than failing.
     */
    override fun getInitMeasure() = measureEditedDataSource
            .getInitMeasure()
            .ofType(PointMeasure.SwabMeasure::class.java)

    /**
     * The Swab type is built from the resource repository's swab name, so lookup depends on that
     * name matching stored measures.
     */
    override fun getLastMeasure() = measureEditedDataSource
            .getLastMeasureOfType(MeasureType.Swab(
                    resourceRepository.getSwabMeasureName())
            )
            .ofType(PointMeasure.SwabMeasure::class.java)

    /**
     * Sends the new measure to the consumer and keeps only SwabMeasure results from what it
     * returns.
     */
    override fun changeSwab(newMeasure: PointMeasure.SwabMeasure) = measureChangedConsumer
            .measureChanged(newMeasure)
            .ofType(PointMeasure.SwabMeasure::class.java)

    /**
     * Nothing is written until the Completable is subscribed; then each emitted last measure
     * replaces measureProvider.measure.
     */
    override fun editLastSwab(): Completable = getLastMeasure()
            .doOnNext { measureProvider.measure = it }
            .ignoreElements()

}
