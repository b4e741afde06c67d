package com.torvinix.data.toothpick.provider

import com.torvinix.domain.repository.EditMeasureRepository
import com.torvinix.domain.repository.MeasureChangedConsumer

import javax.inject.Inject
import javax.inject.Provider

class DialogMeasureConsumerProvider @Inject constructor(
    val repository: EditMeasureRepository
) : Provider<MeasureChangedConsumer> {

    /**
     * The cast throws ClassCastException when the bound EditMeasureRepository does not also
     * implement MeasureChangedConsumer.
     */
    override fun get(): MeasureChangedConsumer = repository as MeasureChangedConsumer
}
