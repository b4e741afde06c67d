/*
 * Groups nearby measured points into one marker whose position, figure and flags are recomputed on
 * every read from realList, which is the only state. fromReal starts a group with a random id, and
 * addReal grows it.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.points.explication

import com.torvinix.domain.entity.rooms.detail.room3d.creation.MeasureType
import java.util.UUID
import kotlin.math.pow
import kotlin.math.sqrt

data class FakePoint(
    val id: String,
    val realList: MutableList<PointWithCoordinates>
) {
    companion object {
        fun fromReal(real: PointWithCoordinates) = FakePoint(
            id = UUID.randomUUID().toString(),
            realList = mutableListOf(real)
        )

        fun empty() = FakePoint(
            id = "-1",
            realList = mutableListOf()
        )
    }

    fun addReal(real: PointWithCoordinates) {
        realList.add(real)
    }

    /**
     * The lowest figure value among the real points wins, and an empty list gives SPHERE.
     */
    val figure: MeasureType.Figure
        get() = realList.minByOrNull { it.figure.value }?.figure ?: MeasureType.Figure.SPHERE

    fun distanceLessThanPlane(point: PointWithCoordinates, distance: Float): Boolean =
        sqrt(
            (point.xCoordinate - x).toFloat().pow(2) +
                (point.yCoordinate - y).toFloat().pow(2)
        ) < distance

    /**
     * A missing z counts as 0, and the group's z is the lowest real z. For example, a point at
     * (3,4,null) against a group at (0,0,0) gives 5, which is not below a distance of 5.
     */
    fun distanceLessThanVolume(point: PointWithCoordinates, distance: Float): Boolean =
        sqrt(
            (point.xCoordinate - x).toFloat().pow(2) +
                (point.yCoordinate - y).toFloat().pow(2) +
                ((point.zCoordinate ?: 0) - z).toFloat().pow(2)
        ) < distance

    val inIssueContext: Boolean
        get() = realList.any { it.inIssueContext }

    val pointPerformed: Boolean
        get() = realList.all { it.pointPerformed }

    /**
     * Reads the first real point, so realList must not be empty here.
     */
    val x: Int
        get() = realList.first().xCoordinate

    val y: Int
        get() = realList.first().yCoordinate

    val z: Int
        get() = realList.map { it.zCoordinate ?: 0 }.minOrNull() ?: 0

    val isEmpty: Boolean
        get() = this == empty()
}
