/*
 * Keeps the point under edit: attribute changes go in through setPointAttributesChanged and come
 * out through pointEdited, the last measure type is stored with a setter and read back as a
 * stream, and savePoint or saveMeasures commit the work. Both save calls report only completion,
 * and savePoint takes no argument, so what it saves is state kept inside the repository.
 */
package com.torvinix.domain.repository

import com.torvinix.domain.entity.rooms.detail.room3d.points.EditablePoint
import com.torvinix.domain.entity.rooms.detail.room3d.points.MeasureAndType
import com.torvinix.domain.entity.rooms.detail.room3d.points.PointType
import com.torvinix.domain.entity.rooms.detail.room3d.points.editRo.MeasureType
import io.reactivex.Completable
import io.reactivex.Observable

/**
 * Holds the point being edited and saves it with its measures.
 */
interface EditPointRepository {
    /**
     * The point as loaded for editing; set each time fresh data is read.
     */
    var initialPoint: EditablePoint

    fun setPointAttributesChanged(point: EditablePoint)

    fun pointEdited(): Observable<EditablePoint>

    fun setLastMeasureType(measureType: MeasureType)

    fun getLastMeasureType(): Observable<MeasureType>

    fun savePoint(): Completable

    /**
     * [measures] maps point ids to the new measure values.
     */
    fun saveMeasures(
        points: List<EditablePoint>,
        measures: HashMap<String, String>
    ): Completable

    fun getPointAndMeasureType(): Observable<MeasureAndType>

    fun getPointForEdit(): Observable<EditablePoint>

    fun getEditPointTypes(): Observable<List<PointType>>

    /**
     * Uses the creation package's MeasureType, written fully qualified because the editRo
     * MeasureType is already imported under the same simple name.
     */
    fun getMeasureTypes(): Observable<List<com.torvinix.domain.entity.rooms.detail.room3d.creation.MeasureType>>
}
