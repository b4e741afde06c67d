/*
 * Wraps the repository's measure save and delete calls as streams that emit one state after each
 * call completes. It also compares edited measures with the initial one to report whether a save
 * is needed.
 */
package com.torvinix.domain.interactor.point.ro

import com.torvinix.domain.entity.rooms.detail.room3d.points.editMeasure.EditMeasureInPointPartialState
import com.torvinix.domain.entity.rooms.detail.room3d.points.editMeasure.EditMeasureSwabOrSamplingPartialState
import com.torvinix.domain.repository.EditMeasureRepository
import io.reactivex.Observable
import javax.inject.Inject

class EditMeasureInteractor @Inject constructor(
    private val repository: EditMeasureRepository
) {

    /**
     * andThen emits MeasureSaved only after the save completes, so a failed save passes on its
     * error and emits no state.
     */
    fun saveMeasure(): Observable<EditMeasureSwabOrSamplingPartialState> =
        repository.saveMeasure().andThen(
            Observable.just(EditMeasureSwabOrSamplingPartialState.MeasureSaved.partial())
        )

    fun deleteMeasure(): Observable<EditMeasureSwabOrSamplingPartialState> =
        repository.deleteMeasure().andThen(
            Observable.just(EditMeasureSwabOrSamplingPartialState.MeasureDeleted.partial())
        )

    fun deleteMeasureInPoint(): Observable<EditMeasureInPointPartialState> =
        repository.deleteMeasureValue().andThen(
            Observable.just(EditMeasureInPointPartialState.MeasureDeleted.partial())
        )

    /**
     * Each edit is paired with the latest initial measure, and edits before the first initial
     * value are dropped. NeedToSave is true when the two differ by equals.
     */
    fun measureEdited(): Observable<EditMeasureSwabOrSamplingPartialState> =
        repository.measureChanges().withLatestFrom(
            repository.getInitMeasure()
        ) { editedMeasure, measure ->
            EditMeasureSwabOrSamplingPartialState.NeedToSave(measure != editedMeasure, editedMeasure).partial()
        }
}
