package com.torvinix.domain.entity.rooms.detail.room3d.points

/**
 * A nuclide; the half-life in each unit and the gamma-emitting flag are null when not known.
 */
data class Nucluid(
    val id: String,
    val name: String,
    val halfLifeYears: Double? = null,
    val halfLifeDays: Double? = null,
    val halfLifeHours: Double? = null,
    val isGammaEmitting: Boolean? = null
)
