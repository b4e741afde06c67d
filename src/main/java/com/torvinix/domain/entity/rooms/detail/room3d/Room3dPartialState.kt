/*
 * Defines a closed set of partial state updates for a 3D room view. Each subtype carries one
 * payload, such as a flag, a point, a list of points, a file path or an error, and passes a label
 * to the base constructor. Because the class is sealed, a when over it can cover every subtype
 * without an else branch.
 */
package com.torvinix.domain.entity.rooms.detail.room3d

import com.torvinix.domain.entity.rooms.detail.room3d.points.EditablePoint
import com.torvinix.domain.entity.rooms.detail.room3d.points.explication.FakePoint
import com.torvinix.domain.entity.rooms.model3D.SelectedElementAndFragment

/**
 * logMessage is private and is read only by toString.
 */
sealed class Room3dPartialState(private val logMessage: String) {

    data class HasPoints(val flag: Boolean) : Room3dPartialState("HasPoints")
    data class EditPoint(val point: EditablePoint?) : Room3dPartialState("EditPoint $point")
    data class MeasureChanges(val measures: Set<String>) : Room3dPartialState("MeasureChanges $measures")
    data class SelectPoint(val pointId: String) : Room3dPartialState("SelectPoint $pointId")
    data class JsonPathForCCE(val absoluteFilePath: String) : Room3dPartialState("JsonPathForCCE $absoluteFilePath")
    data class ProgressInitCCE(val showProgress: Boolean) : Room3dPartialState("InitializedCCE $showProgress")
    data class SubTaskName(val name: String) : Room3dPartialState("sub task name $name")
    data class Points(val list: List<FakePoint>) : Room3dPartialState("Points $list")
    data class Loading(val isLoading: Boolean) : Room3dPartialState("isLoading $isLoading")
    data class Error(val error: Throwable) : Room3dPartialState("Error $error")
    object Close : Room3dPartialState("Close")
    /**
     * This subtype and the next pass the same label, so that label alone does not tell them apart.
     */
    data class ShowIssueExecutingDialog(val show: Boolean) : Room3dPartialState("Show dialog")
    data class ShowPreoHasUnsavedChangesDialog(val show: Boolean) : Room3dPartialState("Show dialog")
    data class ShowToast(val toastMsg: String) : Room3dPartialState("Show toast")
    data class ShowElement(val element: SelectedElementAndFragment) : Room3dPartialState("ShowElement $element")
    data class PointsReloaded(val points: List<FakePoint>) : Room3dPartialState("Points $points")
    data class PickFakePoint(val fakePoint: FakePoint) : Room3dPartialState("Pick  fake point $fakePoint")
    object PointsSet : Room3dPartialState("Points set")
    object ReloadOldPoints : Room3dPartialState("Reload old points")
    data class HasUnsavedPreoChanges(val flag: Boolean) : Room3dPartialState(" \u0420as unsaved changes $flag")
    /**
     * Returns the same instance typed as the base class, so a subtype can stand where
     * Room3dPartialState is expected without a cast.
     */
    fun partial(): Room3dPartialState = this

    /**
     * Gives the three objects, which get no generated toString, their readable labels.
     */
    override fun toString(): String = logMessage
}
