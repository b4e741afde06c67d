package com.torvinix.data.toothpick.provider

import com.torvinix.domain.repository.EditMeasureRepository
import com.torvinix.domain.repository.MeasureEditedDataSource

import javax.inject.Inject
import javax.inject.Provider

class DialogMeasureDataSourceProvider @Inject constructor(
    val repository: EditMeasureRepository
) : Provider<MeasureEditedDataSource> {

    /**
     * The cast throws ClassCastException when the bound EditMeasureRepository does not also
     * implement MeasureEditedDataSource.
     */
    override fun get(): MeasureEditedDataSource = repository as MeasureEditedDataSource
}
