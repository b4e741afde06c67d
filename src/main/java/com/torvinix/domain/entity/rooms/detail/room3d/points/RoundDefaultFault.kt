package com.torvinix.domain.entity.rooms.detail.room3d.points

/**
 * A default fault the user typed and the value it would be rounded to, for one measure type.
 */
data class RoundDefaultFault(
    val firstValue: String,
    val roundValue: String,
    val measureType: MeasureType
)
