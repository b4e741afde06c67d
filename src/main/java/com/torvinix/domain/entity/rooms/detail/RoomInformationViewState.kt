/*
 * Immutable state for the room detail screen: an optional room, its list info, photos and
 * attributes, and flags for adding data, unsaved changes and closing.
 */
package com.torvinix.domain.entity.rooms.detail

import com.torvinix.domain.entity.common.AttributeElement
import com.torvinix.domain.entity.rooms.IssueExecutionShort
import com.torvinix.domain.entity.rooms.detail.photo.RoomPhoto
import com.torvinix.domain.entity.rooms.list.RoomInfo

data class RoomInformationViewState(
    val room: Room? = null,
    val roomInfo: RoomInfo,
    val photos: List<RoomPhoto> = emptyList(),
    val attributes: List<AttributeElement<*>> = emptyList(),
    val canAddIoData: Boolean = false,
    val hasUnsavedChanges: Boolean = false,
    val closed: Boolean = false,
    val issueExecution: IssueExecutionShort
)
