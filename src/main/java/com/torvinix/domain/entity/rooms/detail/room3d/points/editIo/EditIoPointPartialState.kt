/*
 * Defines the single-value update events for editing an IO point. Each subclass carries one loaded
 * or changed value, such as the point, its type list, a coordinate, a comment, the loading flag or
 * an error. partial() lets any of them be handled as the common sealed type.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.points.editIo

import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointIoCreation
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointType

sealed class EditIoPointPartialState(private val logMessage: String) {

    data class PointLoaded(val point: PointIoCreation) : EditIoPointPartialState("PointLoaded $point")

    data class PointTypesLoaded(val types: List<PointType>) : EditIoPointPartialState("PointTypesLoaded $types")

    /**
     * Height alone is nullable, so an update can carry no height, unlike the non-null X and Y
     * coordinates.
     */
    data class Height(val height: Int?) : EditIoPointPartialState("Height $height")

    data class CoordinateX(val x: Int) : EditIoPointPartialState("xCoordinate $x")

    data class CoordinateY(val y: Int) : EditIoPointPartialState("yCoordinate $y")

    data class Comment(val comment: String) : EditIoPointPartialState("Comment $comment")

    data class PointTypeChanged(val type: PointType) : EditIoPointPartialState("PointTypeChanged $type")

    /**
     * This flag matches the isExplication field of EditIoPointViewState.
     */
    data class ScreenType(val isExplication: Boolean) : EditIoPointPartialState("ScreenType $isExplication")

    data class Loading(val loading: Boolean) : EditIoPointPartialState("Loading $loading")

    data class Error(val t: Throwable) : EditIoPointPartialState("Error $t")

    override fun toString(): String {
        return logMessage
    }

    /**
     * Returns this same instance, typed as the sealed base, so a stream of one subclass can be
     * mapped to the common type.
     */
    fun partial() = this
}
