package com.torvinix.domain.entity.rooms.list

/**
 * Header row naming the building of the rooms that follow it in the list.
 */
data class BuildingRoomsListItem(val name: String = "") : RoomsListItem
