/*
 * Spinner entries for a point's type. The placeholder is its own subclass, so code tells "not
 * chosen" from a real type by its class rather than by its values.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.points

import com.torvinix.domain.entity.common.SpinnerItem

/**
 * Type of an edited point: either a chosen type or the "not chosen" placeholder.
 */
sealed class PointType : SpinnerItem {

    data class PointTypeValue(
        override val uuid: String,
        override val name: String
    ) : PointType()

    data class NoPointType(
        override val uuid: String,
        override val name: String
    ) : PointType()
}
