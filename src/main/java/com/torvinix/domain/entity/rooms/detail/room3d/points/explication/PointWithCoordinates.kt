/*
 * Describes one measured point with coordinates and an optional ro or io source that decides its
 * figure and spinner label. Its identity rests on uuid alone.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.points.explication

import com.torvinix.domain.entity.common.SpinnerItem
import com.torvinix.domain.entity.rooms.detail.room3d.creation.MeasureType

data class PointWithCoordinates(
    override val uuid: String,
    val xCoordinate: Int,
    val yCoordinate: Int,
    val zCoordinate: Int?,
    val height: Int?,
    var inIssueContext: Boolean = false,
    val ro: RoPoint? = null,
    val io: IoPoint? = null,
    val createdOnDevice: Boolean,
    val rulers: List<Ruler>,
    val pointPerformed: Boolean = false,
) : SpinnerItem {

    /**
     * Gives DIAMOND when there is no ro point or its measure has no figure.
     */
    val figure: MeasureType.Figure
        get() = ro?.measureInPlan?.figure ?: MeasureType.Figure.DIAMOND

    /**
     * The label reads source name, code, z and height, with a blank for a missing z and nothing
     * for a missing height.
     */
    override val name: String
        get() = if (ro != null) {
            "${ro.measureName} | ${ro.code} | ${zCoordinate?.toString() ?: " "} | ${height?.toString() ?: ""}"
        } else {
            "${io?.typeName} | ${io?.code} | ${zCoordinate?.toString() ?: " "} | ${height?.toString() ?: ""}"
        }

    // Points are identified by uuid only
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PointWithCoordinates

        if (uuid != other.uuid) return false

        return true
    }

    /**
     * Matches equals, so a copy with changed coordinates still counts as the same point in sets,
     * maps and FakePoint equality.
     */
    override fun hashCode(): Int {
        return uuid.hashCode()
    }
}
