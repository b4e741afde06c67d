/*
 * Lists two fault kinds, relative and absolute, with no data.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.points.measure

enum class FaultType {
    RELATIVE,
    ABSOLUTE,
}
