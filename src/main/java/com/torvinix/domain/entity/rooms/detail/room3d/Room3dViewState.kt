/*
 * Holds the immutable state of a 3D room screen: the point being edited, the selected point and
 * fake point, a list of fake points, a set of measure strings, a JSON file path, and flags for
 * dialogs, loading, 3D availability and unsaved changes.
 */
package com.torvinix.domain.entity.rooms.detail.room3d

import com.torvinix.domain.entity.rooms.detail.room3d.points.EditablePoint
import com.torvinix.domain.entity.rooms.detail.room3d.points.explication.FakePoint
import com.torvinix.domain.entity.rooms.model3D.SelectedElementAndFragment

/**
 * Every property has a default, so Room3dViewState() with no arguments is a complete state.
 * Because it is a data class, copy() can change single fields and keep the rest. Equality is by
 * value, and measures is a Set, so duplicate strings collapse.
 */
data class Room3dViewState(
    val editingPoint: EditablePoint? = null,
    val measures: Set<String> = emptySet(),
    val selectedPointId: String = "",
    val selectedFakePoint: FakePoint? = null,
    val pathToFileJson: String = "",
    val subTaskName: String? = null,
    val showConfirmationDialog: Boolean = false,
    val has3d: Boolean = true,
    val hasPoints: Boolean = false,
    val initCEE: Boolean = false,
    val loaded3d: Boolean = false,
    val closed: Boolean = false,
    val pointsList: List<FakePoint> = emptyList(),
    val showElement: SelectedElementAndFragment = SelectedElementAndFragment.empty,
    val hasUnsavedPreoChanges: Boolean = false,
    val showClosePreoTaskDialog: Boolean = false,
    val shouldResetPoints: Boolean = false,
    val showLoading: Boolean = false,
)
