/*
 * A list row holding a mark name, used as the header above each mark group.
 */
package com.torvinix.presentation.presention.rooms.list

import com.torvinix.domain.entity.rooms.list.RoomsListItem

data class MarkNameListElement(val markName: String = "") : RoomsListItem
