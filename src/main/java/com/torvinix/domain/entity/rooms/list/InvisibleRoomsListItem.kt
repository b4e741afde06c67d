/*
 * A data-free singleton rooms list item; all references share one instance.
 */
package com.torvinix.domain.entity.rooms.list

object InvisibleRoomsListItem : RoomsListItem
