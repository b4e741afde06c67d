package com.torvinix.data.toothpick.provider

import com.torvinix.domain.repository.EditMeasureRepository
import com.torvinix.domain.repository.MeasureChangedConsumer

import javax.inject.Inject
import javax.inject.Provider

class DialogMeasureConsumerProvider @Inject constructor(
    val repository: EditMeasureRepository
) : Provider<MeasureChangedConsumer> {

    /** Every EditMeasureRepository is also a MeasureChangedConsumer, so the bound one is handed on. */
    override fun get(): MeasureChangedConsumer = repository
}
