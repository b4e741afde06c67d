/*
 * A selectable point kind, shown as a spinner entry by its uuid and name.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.creation

import com.torvinix.domain.entity.common.SpinnerItem

data class PointType(
    override val uuid: String,
    override val name: String,
) : SpinnerItem {
    companion object {
        /**
         * Placeholder whose uuid is "0" and which carries only a display name.
         */
        fun empty(name: String) = PointType("0", name)
    }
}
