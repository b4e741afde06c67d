/*
 * Defines the closed set of partial-state values for point search, each subclass carrying only the
 * data for one kind of change, such as loaded or filtered points, a deleted point or edited
 * measures.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.points.search

import com.torvinix.domain.entity.rooms.detail.room3d.points.EditablePoint
import com.torvinix.domain.event.PointCreatingChannel

import java.util.HashMap

sealed class SearchPointPartialState {
    data class Loading(val isLoading: Boolean) : SearchPointPartialState()
    data class ShowAllPoints(val flag: Boolean) : SearchPointPartialState()
    /**
     * The map is a mutable HashMap, and data class equality compares its contents, so changing the
     * map after creation also changes equals and hashCode results.
     */
    data class MeasureEdit(val measureList: HashMap<String, String>) : SearchPointPartialState()
    data class ScreenType(val type: PointCreatingChannel.ScreenType) : SearchPointPartialState()
    data class PointDeleted(val point: EditablePoint) : SearchPointPartialState()
    data class PointsLoaded(val points: List<EditablePoint>, val all: Boolean, val isPreo: Boolean, val isRO: Boolean) : SearchPointPartialState()
    data class PointsFiltered(val points: List<EditablePoint>, val query: String) : SearchPointPartialState()
    /**
     * Payload-free cases are singleton objects, so every use refers to the same instance.
     */
    object HasMeasures : SearchPointPartialState()
    data class GraphicsLoaded(val loaded: Boolean) : SearchPointPartialState()
    data class PointSelected(val pointId: String) : SearchPointPartialState()
    object MeasuresSaved : SearchPointPartialState()
    object CancelMeasures : SearchPointPartialState()
    data class HasLinkForExplication(val has: Boolean) : SearchPointPartialState()
    data class PointAddingPermission(val permission: SearchPointViewState.PointAddingPermission) : SearchPointPartialState()
}
