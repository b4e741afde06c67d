/*
 * Each update that point creation can produce is a subtype of this sealed class, so a `when` over
 * it can cover every case. The private constructor lets only the nested subtypes extend it. Each
 * subtype passes a fixed label, with its payload for most, and `toString` returns that label for
 * logging.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.creation

sealed class PointCreationRoPartialState private constructor(
    val logMessage: String
) {

    /**
     * Returns this same instance typed as the base class, so callers can upcast a subtype inline.
     */
    fun partial(): PointCreationRoPartialState {
        return this
    }

    override fun toString(): String {
        return logMessage
    }

    data class Saved(val point: CreatedPoint) : PointCreationRoPartialState("Saved")
    object Cancel : PointCreationRoPartialState("Cancel")
    object CancelNoChanges : PointCreationRoPartialState("CancelNoChanges")
    data class PointCoordinates(val point: CreatedPoint) : PointCreationRoPartialState("PointCoordinates $point")
    /**
     * A null height logs as "height null".
     */
    data class Height(val height: Int?) : PointCreationRoPartialState("height $height")
    data class Commentary(val comment: String) : PointCreationRoPartialState("Commentary $comment")
    data class PointTypePartial(val type: PointType) : PointCreationRoPartialState("PointType $type")
    data class MeasureTypePartial(val type: MeasureType) : PointCreationRoPartialState("MeasureType $type")
    data class Error(val t: Throwable) : PointCreationRoPartialState("Error $t")
    data class Loading(val loading: Boolean) : PointCreationRoPartialState("Loading $loading")
    data class MeasureTypesList(val list: List<MeasureType>) : PointCreationRoPartialState("MeasureTypesList $list")
    data class PointTypesList(val list: List<PointType>) : PointCreationRoPartialState("PointTypesList $list")


}
