/*
 * Loads an IO point for editing and sends the element that holds a point to the 3D view.
 * initialLoad merges two repository streams into one sequence of screen states framed by loading
 * flags. sendShowElementTo3d pushes its result into ElementNotifier, the same type the room
 * interactors read for their ShowElement states.
 */
package com.torvinix.domain.interactor.point

import com.torvinix.domain.entity.rooms.detail.room3d.points.editIo.EditIoPointPartialState
import com.torvinix.domain.entity.rooms.model3D.ElementNotifier
import com.torvinix.domain.entity.rooms.model3D.SelectedElementAndFragment
import com.torvinix.domain.repository.points.EditPointIoRepository
import com.torvinix.domain.repository.points.ElementAndFragmentRepository

import io.reactivex.Observable
import io.reactivex.Single

import javax.inject.Inject

class EditPointIoInteractor @Inject constructor(
    private val repository: EditPointIoRepository,
    private val elementAndFragmentRepository: ElementAndFragmentRepository,
    private val elementNotifier: ElementNotifier
) {

    /**
     * The point and the point types load at the same time between Loading(true) and
     * Loading(false); an error from either ends the load with one Error.
     */
    fun initialLoad(): Observable<EditIoPointPartialState> {
        // mergeWith interleaves the two results in arrival order, so PointLoaded and
        // PointTypesLoaded may come in either order. Loading(false) waits until both sources
        // complete or one fails.
        return repository.getPoint()
            .map { EditIoPointPartialState.PointLoaded(it).partial() }
            .mergeWith(repository.getPointTypes().map { EditIoPointPartialState.PointTypesLoaded(it) })
            .startWith(EditIoPointPartialState.Loading(true))
            .onErrorReturn { EditIoPointPartialState.Error(it) }
            .concatWith(Single.just(EditIoPointPartialState.Loading(false)))
    }

    /**
     * Shows the element of the point in the 3D view; a failed lookup sends the empty selection.
     */
    fun sendShowElementTo3d(pointId: String): Observable<SelectedElementAndFragment> {
        // The notifier is fed in doOnNext, so nothing is sent until the returned Observable is
        // subscribed. After a failed lookup, the empty selection is also pushed to the notifier.
        return elementAndFragmentRepository.getElementAndFragmentForPoint(pointId)
            .onErrorReturnItem(SelectedElementAndFragment.empty)
            .toObservable()
            .doOnNext { elementNotifier.accept(it) }
    }
}
