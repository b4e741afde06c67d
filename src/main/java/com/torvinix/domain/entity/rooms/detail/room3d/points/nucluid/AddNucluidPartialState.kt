/*
 * Sealed set of results for an add-Nucluid screen: lists loaded, a query filtered, an item
 * selected, added, deleted or changed, and cancel or save, each carrying the data for that change.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.points.nucluid

import com.torvinix.domain.entity.rooms.detail.room3d.points.Nucluid
import com.torvinix.domain.entity.rooms.detail.room3d.points.VectorNucluidItem

sealed class AddNucluidPartialState {
    data class NucluidListLoaded(val allNucluids: List<Nucluid>) : AddNucluidPartialState()
    data class AddedNucluidsLoaded(val vector: List<VectorNucluidItem>) : AddNucluidPartialState(){
        /**
         * Computed at construction, an empty vector gives 0, and items of 30 and 45 give 75.
         */
        val sumOfContribution = vector.sumOf { it.nucluidPercentage }
    }
    data class NucluidsFiltered(val query: String, val filteredNucluids: List<Nucluid>) : AddNucluidPartialState()
    data class NucluidSelected(val nucluid: Nucluid) : AddNucluidPartialState()
    data class NucluidAdded(val vectorNucluid: VectorNucluidItem) : AddNucluidPartialState()
    data class NucluidDeleted(val vectorNucluid: VectorNucluidItem, val addToFiltered: Boolean, val isExceeds: Boolean) : AddNucluidPartialState()
    data class NucluidContributionChanged(val nucluid: VectorNucluidItem, val isExceeds: Boolean) : AddNucluidPartialState()
    object CancelAction : AddNucluidPartialState()
    object SaveAction : AddNucluidPartialState()


    /**
     * Returns this unchanged, upcast to the base type.
     */
    fun partial(): AddNucluidPartialState {
        return this
    }
}
