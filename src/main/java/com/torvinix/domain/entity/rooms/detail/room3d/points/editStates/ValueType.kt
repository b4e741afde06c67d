/*
 * Two kinds of edited value, held in EditPointViewState.type.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.points.editStates

enum class ValueType {
    FAULT,
    MEASURE_VALUE
}
