package com.torvinix.data.toothpick.provider

import com.torvinix.domain.repository.EditMeasureRepository
import com.torvinix.domain.repository.MeasureEditedDataSource

import javax.inject.Inject
import javax.inject.Provider

class DialogMeasureDataSourceProvider @Inject constructor(
    val repository: EditMeasureRepository
) : Provider<MeasureEditedDataSource> {

    /** Every EditMeasureRepository is also a MeasureEditedDataSource, so the bound one is handed on. */
    override fun get(): MeasureEditedDataSource = repository
}
