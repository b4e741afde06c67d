/*
 * Turns repository calls for saving an Io point and loading point types into streams of
 * PointCreationIoPartialState for a caller to render. Both public methods wrap the repository work
 * in Loading(true) first and Loading(false) last. A failure becomes an Error item instead of an
 * error signal, so the stream still completes with Loading(false).
 */
package com.torvinix.domain.interactor.point.creation

import com.torvinix.domain.entity.rooms.detail.room3d.creation.CreatedPoint
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointCreationIoPartialState
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointIoCreation
import com.torvinix.domain.repository.points.PointIoCreationRepository

import io.reactivex.Observable
import io.reactivex.Single

import javax.inject.Inject

class PointCreationIoInteractor @Inject constructor(
    private val repository: PointIoCreationRepository
) {
    fun savePoint(point: PointIoCreation?): Observable<PointCreationIoPartialState> {

        // A null point yields a single Error and completes, with no Loading items around it.
        val saveObservable: Observable<PointCreationIoPartialState> = if (point == null) {
            Observable.just(
                PointCreationIoPartialState.Error(
                    IllegalArgumentException("point should not be null")
                )
            )
        } else {
            // The Saved item is built from the input point before the save runs, but it is emitted
            // only once the repository save completes.
            repository.savePoint(point)
                .toSingleDefault(PointCreationIoPartialState.Saved(
                    CreatedPoint(point.x, point.y, point.z, point.uuid)
                ).partial()
                    ).toObservable()

                    .onErrorReturn(PointCreationIoPartialState::Error)
                    .startWith(PointCreationIoPartialState.Loading(true))
                    .concatWith(Single.just(PointCreationIoPartialState.Loading(false)))
        }

        return saveObservable
    }

    fun getTypes(): Observable<PointCreationIoPartialState> {
        // The type list is sorted by name in descending order.
        return repository.pointTypes()
            .map { it.sortedByDescending { pt -> pt.name } }
            .map { PointCreationIoPartialState.PointTypesList(it).partial() }
            .onErrorReturn(PointCreationIoPartialState::Error)
            .startWith(PointCreationIoPartialState.Loading(true))
            .concatWith(Single.just(PointCreationIoPartialState.Loading(false)))
    }

}
