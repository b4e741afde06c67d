/*
 * Turns repository loads and user edits of a nucluid vector into EditNucluidPartialState streams.
 * init merges three loads, so the added items, the full list and the executor arrive in whatever
 * order the sources emit. Saving waits for the repository call to complete before it emits
 * SaveAction. Add, edit and delete each emit one state computed from their arguments, and null
 * inputs produce an empty stream.
 */
package com.torvinix.domain.interactor.point.ro

import com.torvinix.domain.entity.rooms.detail.room3d.points.Nucluid
import com.torvinix.domain.entity.rooms.detail.room3d.points.VectorNucluidItem
import com.torvinix.domain.entity.rooms.detail.room3d.points.nucluid.EditNucluidPartialState
import com.torvinix.domain.repository.EditNucluidRepository
import io.reactivex.Observable
import javax.inject.Inject

class EditNucluidInteractor @Inject constructor(
    private val repository: EditNucluidRepository
) {

    private fun getAddedNucluids(): Observable<EditNucluidPartialState> =
        repository.loadAddedNucluids().map {
            EditNucluidPartialState.AddedNucluidsLoaded(it.items).partial()
        }

    private fun getAllNucluids(): Observable<EditNucluidPartialState> =
        repository.loadAllNucluids().map {
            EditNucluidPartialState.NucluidListLoaded(it).partial()
        }

    private fun getExecutor(): Observable<EditNucluidPartialState> =
        repository.getExecutor().map { EditNucluidPartialState.Executor(it).partial() }

    fun init(): Observable<EditNucluidPartialState> =
        Observable.merge(
            getAddedNucluids(),
            getAllNucluids(),
            getExecutor()
        )

    /**
     * If the save fails, the error is passed on and SaveAction is not emitted.
     */
    fun saveNucluidVector(vector: List<VectorNucluidItem>): Observable<EditNucluidPartialState> =
        repository.saveNucluidVector(vector).andThen(
            Observable.just(EditNucluidPartialState.SaveAction.partial())
        )

    fun addNucluidAction(nucluid: Nucluid?): Observable<EditNucluidPartialState> =
        if (nucluid != null) {
            // New items start at 0.0 percent and are marked with NucluidAdded.
            Observable.just(EditNucluidPartialState.NucluidAdded(VectorNucluidItem(nucluid, 0.0)))
        } else {
            Observable.empty()
        }

    fun editNucluidAction(nucluid: VectorNucluidItem?, totalContribution: Double): Observable<EditNucluidPartialState> =
        if (nucluid != null) {
            // The flag is true above 100.0: 60.0 + 50.0 = 110.0 gives true, and exactly 100.0
            // gives false.
            Observable.just(EditNucluidPartialState.NucluidContributionChanged(nucluid, nucluid.nucluidPercentage + totalContribution > 100.0))
        } else {
            Observable.empty()
        }

    /**
     * The state carries a case-insensitive name match against query. It also carries whether the
     * total without this item is still above 100.0, so 120.0 − 15.0 = 105.0 gives true.
     */
    fun deleteNucluidAction(vectorNucluid: VectorNucluidItem, totalContribution: Double, query: String): Observable<EditNucluidPartialState> =
        Observable.just(
            EditNucluidPartialState.NucluidDeleted(
                vectorNucluid,
                vectorNucluid.nucluid.name.contains(query, true),
                totalContribution - vectorNucluid.nucluidPercentage > 100.0
            )
        )
}
