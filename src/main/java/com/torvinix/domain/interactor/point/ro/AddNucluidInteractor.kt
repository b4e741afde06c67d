/*
 * Turns repository loads and user actions on a nucluid vector into AddNucluidPartialState streams.
 * init merges two loads, so their states arrive in whatever order the sources emit. Each action
 * emits one state computed from its arguments. Null inputs give an empty stream. Percentage checks
 * compare against 100.0.
 */
package com.torvinix.domain.interactor.point.ro

import com.torvinix.domain.entity.rooms.detail.room3d.points.Nucluid
import com.torvinix.domain.entity.rooms.detail.room3d.points.VectorNucluidItem
import com.torvinix.domain.entity.rooms.detail.room3d.points.nucluid.AddNucluidPartialState
import com.torvinix.domain.repository.AddNucluidRepository
import io.reactivex.Observable
import javax.inject.Inject

class AddNucluidInteractor @Inject constructor(
    private val repository: AddNucluidRepository
) {

    /**
     * Only the items of the loaded result are passed on.
     */
    private fun getAddedNucluids(): Observable<AddNucluidPartialState> =
        repository.loadAddedNucluids().map {
            AddNucluidPartialState.AddedNucluidsLoaded(it.items).partial()
        }

    private fun getAllNucluids(): Observable<AddNucluidPartialState> =
        repository.loadAllNucluids().map {
            AddNucluidPartialState.NucluidListLoaded(it).partial()
        }

    fun init(): Observable<AddNucluidPartialState> =
        Observable.merge(
            getAddedNucluids(),
            getAllNucluids()
        )

    /**
     * The SaveAction state is emitted first, and the repository save is called as a side effect
     * when that item passes doOnNext.
     */
    fun saveNucluidVector(vector: List<VectorNucluidItem>): Observable<AddNucluidPartialState> =
        Observable.just(AddNucluidPartialState.SaveAction.partial())
            .doOnNext { repository.saveNucluidVector(vector) }

    fun addNucluidAction(nucluid: Nucluid?): Observable<AddNucluidPartialState> =
        if (nucluid != null) {
            // A newly added item starts at 0.0 percent.
            Observable.just(AddNucluidPartialState.NucluidAdded(VectorNucluidItem(nucluid, 0.0)))
        } else {
            Observable.empty()
        }

    fun editNucluidAction(nucluid: VectorNucluidItem?, totalContribution: Double): Observable<AddNucluidPartialState> =
        if (nucluid != null) {
            // The flag is true when the sum exceeds 100.0: 40.0 + 70.0 = 110.0 gives true, and
            // exactly 100.0 gives false.
            Observable.just(AddNucluidPartialState.NucluidContributionChanged(nucluid, nucluid.nucluidPercentage + totalContribution > 100.0))
        } else {
            Observable.empty()
        }

    /**
     * The name match ignores case, and the last flag checks the total without this item, so 130.0
     * − 20.0 = 110.0 gives true.
     */
    fun deleteNucluidAction(vectorNucluid: VectorNucluidItem, totalContribution: Double, query: String): Observable<AddNucluidPartialState> =
        Observable.just(
            AddNucluidPartialState.NucluidDeleted(
                vectorNucluid,
                vectorNucluid.nucluid.name.contains(query, true),
                totalContribution - vectorNucluid.nucluidPercentage > 100.0
            )
        )
}
