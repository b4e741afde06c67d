/*
 * Sorts points from lowest to highest zCoordinate. It is typed over any T so it fits generic sort
 * calls, but every element must be a PointWithCoordinates.
 */
package com.torvinix.presentation.ui.rooms.detail.cce

import com.torvinix.domain.entity.rooms.detail.room3d.points.explication.PointWithCoordinates
import java.util.Comparator

class PointsByHeightComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Sorts ascending by zCoordinate. Any element that is not a PointWithCoordinates throws
        // ClassCastException.
        return compareValues((a as PointWithCoordinates).zCoordinate, (b as PointWithCoordinates).zCoordinate)
    }
}
