/*
 * Holds the whole state of the room explication view as one immutable value: point editing and
 * selection, loading and dialog flags, the list of points and the point-creation mode. Every field
 * has a default, so the no-argument constructor gives the starting state, and updates come from
 * copy with only the changed fields. inCreationMode is computed from creatingMode on each read,
 * not stored.
 */
package com.torvinix.domain.entity.rooms.detail.room3d

import com.torvinix.domain.entity.rooms.detail.room3d.creation.CreatedPoint
import com.torvinix.domain.entity.rooms.detail.room3d.points.EditablePoint
import com.torvinix.domain.entity.rooms.detail.room3d.points.explication.FakePoint
import com.torvinix.domain.entity.rooms.model3D.SelectedElementAndFragment
import com.torvinix.domain.event.PointCreatingChannel.NewPoint

/**
 * As a data class, equality compares all fields, so states differing in one flag are unequal.
 */
data class RoomExplicationViewState(
    val editingPoint: EditablePoint? = null,
    val measures: Set<String> = emptySet(),
    val selectedPointId: String = "-1",
    val pathToFileJson: String = "",
    val currentIssueName: String? = null,
    val showConfirmationDialog: Boolean = false,
    val shouldExit: Boolean = false,
    val shouldInitializeCCE: Boolean = false,
    val explicationLoaded: Boolean = false,
    val hasExplication: Boolean = true,
    val hasPoints: Boolean = false,
    val pointsList: List<FakePoint> = emptyList(),
    val zoomRoomElementId: List<Int> = emptyList(),
    val showAllPoints: Boolean = false,
    val creatingMode: NewPoint = NewPoint.Close,
    val shouldResetPoints: Boolean = false,
    val shouldReload: Boolean = false,
    val pointsLoaded: Boolean = false,
    val movePoint: CreatedPoint? = null,
    val lastDeletedPointId: String? = null,
    val showElement: SelectedElementAndFragment = SelectedElementAndFragment.empty,
    val inCreateMode: Boolean = false,
    val hasUnsavedPreoChanges: Boolean = false,
    val showClosePreoTaskDialog: Boolean = false,
    val showLoading: Boolean = false,
) {
    val inCreationMode: Boolean
        get() {
            // Only IO and RO count. For example, the default creatingMode, Close, gives false.
            return creatingMode == NewPoint.IO || creatingMode == NewPoint.RO
        }
}
