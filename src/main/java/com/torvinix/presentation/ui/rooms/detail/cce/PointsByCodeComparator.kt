/*
 * Sorts points in ascending order of the integer value of their ro code, so code "10" comes after
 * "9", not before it as plain string order would put it.
 */
package com.torvinix.presentation.ui.rooms.detail.cce

import com.torvinix.domain.entity.rooms.detail.room3d.points.explication.PointWithCoordinates
import java.util.Comparator

class PointsByCodeComparator<T> : Comparator<T> {
    /**
     * The generic T is only nominal: both arguments are cast to PointWithCoordinates, so a list of
     * any other type fails at the first comparison.
     */
    override fun compare(a: T, b: T): Int {
        // Null or non-numeric codes count as 0, so they sort together with code "0".
        return compareValues((a as PointWithCoordinates)
            .ro?.code?.toIntOrNull() ?: 0, (b as PointWithCoordinates).ro?.code?.toIntOrNull() ?: 0)
    }
}
