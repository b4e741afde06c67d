/*
 * Filters points by issue context and merges nearby points into FakePoint groups for drawing. Both
 * room interactors chain the two functions, filtering first so hidden points never join a group.
 */
package com.torvinix.domain.interactor.rooms

import com.torvinix.domain.entity.rooms.detail.room3d.points.explication.FakePoint
import com.torvinix.domain.entity.rooms.detail.room3d.points.explication.PointWithCoordinates

/**
 * Points not linked to the current issue are shown only when all points are requested or a PREO
 * task is being executed.
 */
internal fun List<PointWithCoordinates>.visiblePoints(showAll: Boolean, executePreo: Boolean) =
    filter { it.inIssueContext || showAll || executePreo }

/**
 * Joins points lying closer than [distance] to the first point of a group into one drawn point,
 * so overlapping points can be picked from a list. [inPlane] ignores the height (plan view).
 */
internal fun List<PointWithCoordinates>.groupToFakePoints(distance: Float, inPlane: Boolean): List<FakePoint> {
    // Each point is tested against the groups in the order they were created. It joins the first
    // group that accepts it, otherwise it starts a new group. The result therefore depends on the
    // order of the input list, and an empty list gives no groups.
    val groups = mutableListOf<FakePoint>()
    forEach { point ->
        val group = groups.firstOrNull {
            if (inPlane) it.distanceLessThanPlane(point, distance)
            else it.distanceLessThanVolume(point, distance)
        }
        if (group != null) group.addReal(point) else groups.add(FakePoint.fromReal(point))
    }
    return groups
}
