package com.torvinix.domain.entity.rooms.detail.room3d.points

/**
 * Nuclide composition of a measure; a blank id means the vector is not stored yet.
 */
data class NucluidVector(
    val id: String = "",
    val items: List<VectorNucluidItem> = emptyList()
)
