/*
 * Models each partial update of the room explication screen state as a subclass of one sealed
 * type, so a consumer can handle every kind with an exhaustive when. Each variant carries only its
 * payload, and every subclass constructor passes a log message up to the base class. Messages that
 * interpolate a payload are built once, when the variant is created.
 */
package com.torvinix.domain.entity.rooms.detail.room3d

import com.torvinix.domain.entity.rooms.detail.drawing.ExplicationParams
import com.torvinix.domain.entity.rooms.detail.room3d.creation.CreatedPoint
import com.torvinix.domain.entity.rooms.detail.room3d.points.EditablePoint
import com.torvinix.domain.entity.rooms.detail.room3d.points.explication.FakePoint
import com.torvinix.domain.entity.rooms.model3D.SelectedElementAndFragment
import com.torvinix.domain.event.PointCreatingChannel

/**
 * logMessage is fixed at construction and backs the toString override below.
 */
sealed class RoomExplicationPartialState(private val logMessage: String) {
    /**
     * Returns the same instance typed as the sealed base class. This lets emissions of different
     * subclasses be handled as one type, for example when streams of them are merged.
     */
    fun partial(): RoomExplicationPartialState = this
    /**
     * Data subclasses still generate their own toString, because this override is not final. Only
     * the three plain objects, PointsPlaced, Close and ReloadOldPoints, print logMessage.
     */
    override fun toString(): String = logMessage

    data class ShowAllPoints(val flag: Boolean) : RoomExplicationPartialState("ShowAllPoints")
    data class HasPoints(val flag: Boolean) : RoomExplicationPartialState("HasPoints")
    data class EditPoint(val point: EditablePoint?) : RoomExplicationPartialState("EditPoint $point")
    data class MeasureChanges(val measures: Set<String>) : RoomExplicationPartialState("MeasureChanges")
    data class SelectPoint(val pointId: String) : RoomExplicationPartialState("SelectPoint $pointId")
    data class JsonPathForCCE(val absoluteFilePath: String) : RoomExplicationPartialState("JsonPathForCCE $absoluteFilePath")
    data class InitializedCCE(val loaded: Boolean) : RoomExplicationPartialState("InitializedCCE $loaded")
    object PointsPlaced: RoomExplicationPartialState("PointsPlaced")
    data class SubTaskExecution(val name: String) : RoomExplicationPartialState("sub task execution $name")
    /**
     * elementId defaults to an empty list, so callers that only have fake points can leave it out.
     */
    data class Points(val fake: List<FakePoint>, val elementId: List<Int> = listOf()) : RoomExplicationPartialState("Points $fake")
    data class Error(val error: Throwable) : RoomExplicationPartialState("Error $error")
    object Close : RoomExplicationPartialState("Close")
    data class ShowDialog(val show: Boolean) : RoomExplicationPartialState("Show dialog")
    data class PointDeleted(val id: String) : RoomExplicationPartialState("PointDeleted $id")
    data class CreatePoint(val type: PointCreatingChannel.NewPoint) : RoomExplicationPartialState("Create Point $type")
    data class PointSetToExplication(val point: CreatedPoint) : RoomExplicationPartialState("Point set to explication $point")
    data class MovePoint(val point: CreatedPoint) : RoomExplicationPartialState("MovePoint $point")
    data class NotifyFlowToOpenDraw(val explicationParams: ExplicationParams) : RoomExplicationPartialState("Open draw with params $explicationParams")
    data class PointsReloaded(val points: List<FakePoint>) : RoomExplicationPartialState("Points $points")
    data class ShowToast(val toastMsg: String) : RoomExplicationPartialState("Show toast")
    data class ShowElement(val element: SelectedElementAndFragment) : RoomExplicationPartialState("ShowElement $element")
    data class HasUnsavedPreoChanges(val flag: Boolean) : RoomExplicationPartialState(" \u0420as unsaved changes $flag")
    data class ShowPreoHasUnsavedChangesDialog(val show: Boolean) : RoomExplicationPartialState("Show dialog")
    object ReloadOldPoints : RoomExplicationPartialState("Reload old points")
    data class Loading(val isLoading: Boolean) : RoomExplicationPartialState("Loading")

}
