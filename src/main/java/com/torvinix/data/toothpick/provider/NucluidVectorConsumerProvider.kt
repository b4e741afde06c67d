package com.torvinix.data.toothpick.provider

import com.torvinix.domain.repository.NucluidVectorConsumer
import com.torvinix.domain.repository.PointMeasureRepository

import javax.inject.Inject
import javax.inject.Provider

class NucluidVectorConsumerProvider @Inject constructor(
    private val measureRepository: PointMeasureRepository
) : Provider<NucluidVectorConsumer> {

    /** Every PointMeasureRepository is also a NucluidVectorConsumer, so the bound one is handed on. */
    override fun get(): NucluidVectorConsumer = measureRepository
}
