/*
 * Pairs a Nucluid with a percentage that stays mutable after construction.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.points

data class VectorNucluidItem(
    val nucluid: Nucluid,
    var nucluidPercentage: Double
)
