/*
 * Closed set of point-creation updates: two payload-free objects for cancelling, and data classes
 * carrying a saved or edited point, height, comment, error, loading flag, type list or single
 * type.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.creation

sealed class PointCreationIoPartialState(private val logMessage: String) {

    /**
     * Only Cancel and CancelNoChanges print logMessage, because this override is open and so the
     * data-class variants generate their own toString.
     */
    override fun toString(): String = logMessage

    /**
     * Returns this same instance, upcast to the sealed base type.
     */
    fun partial() = this

    data class Saved(val point: CreatedPoint) : PointCreationIoPartialState("Saved")

    object Cancel : PointCreationIoPartialState("Cancel")

    object CancelNoChanges : PointCreationIoPartialState("CancelNoChanges")

    data class PointCoordinates(val point: CreatedPoint) : PointCreationIoPartialState("PointCoordinates $point")

    data class Height(val height: Int?) : PointCreationIoPartialState("height $height")

    data class Commentary(val comment: String) : PointCreationIoPartialState("Commentary $comment")

    data class Error(val t: Throwable) : PointCreationIoPartialState("Error $t")

    data class Loading(val loading: Boolean) : PointCreationIoPartialState("Loading $loading")

    data class PointTypesList(val list: List<PointType>) : PointCreationIoPartialState("PointTypesList $list")

    data class PointTypePartial(val type: PointType) : PointCreationIoPartialState("PointType $type")
}
