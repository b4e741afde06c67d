/*
 * Immutable screen state for a rooms list: buildings and rooms, separate loading flags for each,
 * and which part to render.
 */
package com.torvinix.domain.entity.rooms.list

data class RoomsListViewState(
    val buildings: List<Building> = emptyList(),
    val rooms: List<RoomsListItem> = emptyList(),
    val roomsLoading: Boolean = false,
    val buildingsLoading: Boolean = false,
    val render: Render = Render.NONE
) {
    enum class Render {
        NONE,
        BUILDING,
        ROOMS
    }
}
