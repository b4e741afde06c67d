/*
 * Does the same job for Ro points: it saves a point or loads its measure and point types, emitting
 * PointCreationRoPartialState items framed by Loading(true) and Loading(false), with failures
 * turned into Error items. Unlike the Io version, type loading combines two repository lists, and
 * each is sorted by name in ascending order.
 */
package com.torvinix.domain.interactor.point.creation

import com.torvinix.domain.entity.rooms.detail.room3d.creation.CreatedPoint
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointCreationRoPartialState
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointRoCreation
import com.torvinix.domain.repository.points.PointRoCreationRepository

import io.reactivex.Observable
import io.reactivex.Single

import javax.inject.Inject

class PointCreationRoInteractor @Inject constructor(private val repository: PointRoCreationRepository) {

    fun savePoint(point: PointRoCreation?): Observable<PointCreationRoPartialState> {

        return if (point == null) {
            Observable.just(
                PointCreationRoPartialState.Error(
                    IllegalArgumentException("point should not be null")
                )
            )
        } else {
            // Saved is emitted after the repository save completes, and a failure replaces it with
            // Error. The coordinates go through toInt(), so a floating value loses its fraction:
            // for example, 2.7 becomes 2.
            repository
                .savePoint(point)
                .andThen(
                    Observable.just(PointCreationRoPartialState.Saved(
                        CreatedPoint(point.x.toInt(), point.y.toInt(), point.z.toInt(), point.uuid)
                    ).partial())
                )
                .onErrorReturn(PointCreationRoPartialState::Error)
                .startWith(PointCreationRoPartialState.Loading(true))
                .concatWith(Single.just(PointCreationRoPartialState.Loading(false)))
        }
    }

    fun getTypes(): Observable<PointCreationRoPartialState> {
        // concatWith subscribes to point types only after measure types complete, so
        // MeasureTypesList comes first. If measure types fail, point types are never requested and
        // the stream emits Error and then Loading(false).
        return getMeasureTypes()
            .concatWith(getPointTypes())
            .onErrorReturn(PointCreationRoPartialState::Error)
            .startWith(PointCreationRoPartialState.Loading(true))
            .concatWith(Single.just(PointCreationRoPartialState.Loading(false)))
    }

    private fun getMeasureTypes(): Observable<PointCreationRoPartialState> {
        return repository
            .measureTypes()
            .map { it.sortedBy {mt -> mt.name } }
            .map { PointCreationRoPartialState.MeasureTypesList(it).partial() }
    }

    private fun getPointTypes(): Observable<PointCreationRoPartialState> {
        return repository
            .pointTypes()
            .map { it.sortedBy {pt -> pt.name } }
            .map { PointCreationRoPartialState.PointTypesList(it).partial() }
    }

}
