/*
 * Holds, as one immutable value, the added and not-added nucluid lists, a query, a contribution
 * sum with its exceeded flag, a selection, change and completion flags and an optional executor.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.points.nucluid

import com.torvinix.domain.entity.rooms.detail.room3d.points.Nucluid
import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure
import com.torvinix.domain.entity.rooms.detail.room3d.points.VectorNucluidItem

/**
 * The exceeded flag is stored, not computed from the sum, so whatever sets one must set the other;
 * with no arguments every list is empty and every flag false.
 */
data class EditNucluidViewState(
    val addedNucluid: List<VectorNucluidItem> = emptyList(),
    val notAddedNucluids: List<Nucluid> = emptyList(),
    val filteredNotAddedNucluids: List<Nucluid> = emptyList(),
    val query: String = "",
    val sumOfContribution: Double = 0.0,
    val sumOfContributionExceeds: Boolean = false,
    val selectedNucluid: Nucluid?  = null,
    val changed: Boolean = false,
    val completed: Boolean = false,
    val executor: PointMeasure.Executor? = null
)
