/*
 * Loads the room's points as EditablePoint items, reports whether points may be added, and deletes
 * a point by id, reporting only completion.
 */
package com.torvinix.domain.repository

import com.torvinix.domain.entity.rooms.detail.room3d.points.EditablePoint
import com.torvinix.domain.entity.rooms.detail.room3d.points.search.SearchPointViewState
import io.reactivex.Completable
import io.reactivex.Observable

/**
 * Points of the opened room, for the point search list.
 */
interface SearchPointRepository {
    fun deletePoint(pointId: String): Completable

    /**
     * Returns the permission as a view-state type from the search screen's entities.
     */
    fun pointAddingPermission(): Observable<SearchPointViewState.PointAddingPermission>

    fun loadPoints(): Observable<List<EditablePoint>>
}
