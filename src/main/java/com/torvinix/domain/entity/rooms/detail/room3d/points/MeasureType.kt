/*
 * Three-constant enum, separate from the editRo and creation MeasureType types.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.points

enum class MeasureType {
    MED, ALPHA, BETTA
}
