/*
 * Room list entries implement this marker, which adds nothing beyond RecyclerItem.
 */
package com.torvinix.domain.entity.rooms.list

import com.torvinix.domain.entity.common.RecyclerItem

interface RoomsListItem : RecyclerItem
