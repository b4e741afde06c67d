/*
 * Immutable state holding added and not-added nucluids, a filtered list, a query string, a
 * contribution sum with an exceed flag, a selection and change and completion flags.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.points.nucluid

import com.torvinix.domain.entity.rooms.detail.room3d.points.Nucluid
import com.torvinix.domain.entity.rooms.detail.room3d.points.VectorNucluidItem

/**
 * Defaults give an empty state with nothing selected. Since every field is a val, updates go
 * through copy().
 */
data class AddNucluidViewState(
    val addedNucluid: List<VectorNucluidItem> = listOf(),
    val notAddedNucluids: List<Nucluid> = listOf(),
    val filteredNotAddedNucluids: List<Nucluid> = listOf(),
    val query: String = "",
    val sumOfContribution: Double = 0.0,
    val sumOfContributionExceeds: Boolean = false,
    val selectedNucluid: Nucluid? = null,
    val changed: Boolean = false,
    val completed: Boolean = false,
)
