package com.torvinix.data.toothpick.provider

import com.torvinix.domain.repository.NucluidVectorConsumer
import com.torvinix.domain.repository.PointMeasureRepository

import javax.inject.Inject
import javax.inject.Provider

class NucluidVectorConsumerProvider @Inject constructor(
    private val measureRepository: PointMeasureRepository
) : Provider<NucluidVectorConsumer> {

    /**
     * The cast throws ClassCastException when the bound PointMeasureRepository does not also
     * implement NucluidVectorConsumer.
     */
    override fun get(): NucluidVectorConsumer = measureRepository as NucluidVectorConsumer
}
