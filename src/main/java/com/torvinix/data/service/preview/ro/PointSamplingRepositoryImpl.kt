/*
 * Serves sampling measures by reading them from the edited-measure data source and sending edits
 * through the changed-measure consumer, keeping only SamplingMeasure items in each returned
 * stream. editLastSampling reuses getLastMeasure and writes each emitted measure into the shared
 * MeasureProvider.
 */
package com.torvinix.data.service.preview.ro

import com.torvinix.data.service.preview.provider.MeasureProvider
import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure
import com.torvinix.domain.entity.rooms.detail.room3d.points.editRo.MeasureType
import com.torvinix.domain.repository.MeasureChangedConsumer
import com.torvinix.domain.repository.MeasureEditedDataSource
import com.torvinix.domain.repository.PointSamplingRepository
import com.torvinix.domain.repository.ResourceRepository

import io.reactivex.Completable

import javax.inject.Inject

class PointSamplingRepositoryImpl @Inject constructor(
        private val measureChangedConsumer: MeasureChangedConsumer,
        private val measureEditedDataSource: MeasureEditedDataSource,
        private val measureProvider: MeasureProvider,
        private val resourceRepository: ResourceRepository
) : PointSamplingRepository {

    /**
     * Asks for the latest measure of the Sampling type named by the resource repository; ofType
     * silently drops any emitted measure that is not a SamplingMeasure.
     */
    override fun getLastMeasure() = measureEditedDataSource
            .getLastMeasureOfType(MeasureType.Sampling(
                    resourceRepository.getSamplingMeasureName())
            )
            .ofType(PointMeasure.SamplingMeasure::class.java)


    /**
     * Passes the edited measure to the consumer and returns its result stream filtered to
     * SamplingMeasure, so other measure kinds never reach the caller.
     */
    override fun changeSampling(newMeasure: PointMeasure.SamplingMeasure) = measureChangedConsumer
            .measureChanged(newMeasure)
            .ofType(PointMeasure.SamplingMeasure::class.java)

    override fun getInitMeasure() = measureEditedDataSource
            .getInitMeasure()
            .ofType(PointMeasure.SamplingMeasure::class.java)

    /**
     * Works only while subscribed: each last measure is stored into measureProvider as a side
     * effect, and the caller sees just completion or error.
     */
    override fun editLastSampling(): Completable = getLastMeasure()
            .doOnNext { measureProvider.measure = it }
            .ignoreElements()

}
