/*
 * Describes each change that can happen while editing a point's nucluid mix: the save and cancel
 * actions, loaded or filtered nucluid lists, and edits to single vector items. Because the class
 * is sealed, a `when` over it can cover every case.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.points.nucluid

import com.torvinix.domain.entity.rooms.detail.room3d.points.Nucluid
import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure
import com.torvinix.domain.entity.rooms.detail.room3d.points.VectorNucluidItem

sealed class EditNucluidPartialState {

    /**
     * Returns this same instance, typed as the sealed base class.
     */
    fun partial() = this

    object SaveAction : EditNucluidPartialState()

    object CancelAction : EditNucluidPartialState()

    data class AddedNucluidsLoaded(
        val vector: List<VectorNucluidItem>
    ): EditNucluidPartialState() {
        /**
         * Computed once, when the object is built, as the sum of every item's nucluidPercentage.
         * For example, 40.0 and 35.5 give 75.5, and an empty vector gives 0.0.
         */
        val sumOfContribution: Double = vector.sumOf { it.nucluidPercentage }
    }

    data class NucluidsFiltered(
        val query: String,
        val filteredNucluids: List<Nucluid>
    ): EditNucluidPartialState()

    data class NucluidListLoaded(
        val allNucluids: List<Nucluid>
    ): EditNucluidPartialState()

    data class NucluidContributionChanged(
        val nucluid: VectorNucluidItem,
        val isExceeds: Boolean
    ): EditNucluidPartialState()

    data class NucluidDeleted(
        val vectorNucluid: VectorNucluidItem,
        val addToFiltered: Boolean,
        val isExceeds: Boolean
    ): EditNucluidPartialState()

    data class NucluidAdded(
        val vectorNucluid: VectorNucluidItem,
    ): EditNucluidPartialState()

    data class NucluidSelected(
        val nucluid: Nucluid
    ): EditNucluidPartialState()

    data class Executor(val executor: PointMeasure.Executor): EditNucluidPartialState()
}
