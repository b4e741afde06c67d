/*
 * Holds the immutable view state for searching and selecting points in a room. It also derives
 * whether new points may be created from the graphics flag, the screen type and the stored adding
 * permission.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.points.search

import com.torvinix.domain.entity.rooms.detail.room3d.points.EditablePoint
import com.torvinix.domain.event.PointCreatingChannel.ScreenType

data class SearchPointViewState(
    val roomNumber: String,
    val points: List<EditablePoint> = listOf(),
    val query: String = "",
    val selectedPointId: String = "",
    val screenType: ScreenType = ScreenType.THREE_DIMENSIONS,
    val hasGraphics: Boolean = false,
    val showAllPoints: Boolean = false,
    val userExecutePreoTask: Boolean = false,
    val addPointPermission: PointAddingPermission = PointAddingPermission.CHOOSE_WHAT_TO_ADD,
    val shouldShowNoLinkDialog: Boolean? = null,
    val isRO: Boolean = false,
    val measures: HashMap<String, String> = HashMap(),
    val hasMeasureChanges: Boolean = false,
    val clearMeasures: Boolean = false
) {

    /**
     * Only a screen with graphics in EXPLICATION mode uses addPointPermission; every other case
     * yields CAN_NOT_ADD. For example, the default state has hasGraphics false, so it gives
     * CAN_NOT_ADD even though addPointPermission defaults to CHOOSE_WHAT_TO_ADD.
     */
    val creatingPermission
        get() = if (!hasGraphics || screenType != ScreenType.EXPLICATION) PointAddingPermission.CAN_NOT_ADD
        else addPointPermission

    enum class PointAddingPermission {
        CHOOSE_WHAT_TO_ADD, ADD_RO, ADD_IO, CAN_NOT_ADD
    }

}
