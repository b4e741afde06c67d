/*
 * Maps measure-type repository calls to EditRoDataPartialState.TypeSelected items.
 */
package com.torvinix.domain.interactor.point.ro

import com.torvinix.domain.entity.rooms.detail.room3d.points.editRo.EditRoDataPartialState
import com.torvinix.domain.entity.rooms.detail.room3d.points.editRo.MeasureType
import com.torvinix.domain.repository.EditRoDataRepository

import io.reactivex.Observable

import javax.inject.Inject

class RoDataInteractor @Inject constructor(
    private val repository: EditRoDataRepository
) {

    fun measureTypeChanged(measureType: MeasureType, isInit: Boolean): Observable<EditRoDataPartialState> {
        // The repository receives the negation of isInit, so an initial selection passes false.
        return repository.setMeasureType(measureType, !isInit)
            .map { EditRoDataPartialState.TypeSelected(measureType) }
    }

    fun getLastMeasureType(): Observable<EditRoDataPartialState> {
        return repository.getLastMeasureType()
            .filter { it !is MeasureType.NotSelected }
            .map { EditRoDataPartialState.TypeSelected(it, true) }
    }
}
