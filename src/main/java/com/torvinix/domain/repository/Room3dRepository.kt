/*
 * Shares selection and editing state between the 3D view and its panels. It pairs setters with
 * streams: selectPoint, editPoint and measureChangeInList each take the kind of value that
 * selectedPoint, editedPoint and measureChangesInList emit. The other members read points, PREO
 * state and the model file path.
 */
package com.torvinix.domain.repository

import com.torvinix.domain.entity.rooms.detail.room3d.points.SelectedPoint
import com.torvinix.domain.entity.rooms.detail.room3d.points.explication.PointWithCoordinates
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

/**
 * State shared by the 3D room screen and its point panels.
 */
interface Room3dRepository {
    /**
     * Ids of the points selected in the 3D view.
     */
    val selectedPoint: Observable<String>

    val editedPoint: Observable<SelectedPoint>

    /**
     * Ids of the points whose measures were changed in the list but not saved yet.
     */
    val measureChangesInList: Observable<Set<String>>

    fun selectPoint(pointId: String)

    fun editPoint(point: SelectedPoint)

    /**
     * Takes the whole set each time, not one id to add.
     */
    fun measureChangeInList(value: Set<String>)

    fun hasPoints(): Observable<Boolean>

    /**
     * Completes without a value, and PREO change state is read separately through
     * hasChangesOnPreo.
     */
    fun closePreoTask(): Completable

    fun hasChangesOnPreo(): Observable<Boolean>

    /**
     * A point reloaded after its measures changed.
     */
    fun reloadedPoint(): Observable<PointWithCoordinates>

    fun getSubTaskExecutionName(): Observable<String>

    fun getPoints(): Observable<List<PointWithCoordinates>>

    /**
     * Path of the room's 3D model file, or "" when the room has none.
     */
    fun findPathFromJsonFileForCurrentRoom3D(): Single<String>
}
