/*
 * Drives a point-editing screen by turning repository data into partial view states. initEdit
 * emits the point types, then the measure types, then the point being edited. Each field change
 * reads the editable point from EditPointRepository, copies it with one attribute replaced, writes
 * it back, and emits the changed point. sendShowElementTo3d separately looks up the element and
 * fragment for a point and pushes it to ElementNotifier.
 */
package com.torvinix.domain.interactor.point

import com.torvinix.domain.entity.rooms.detail.room3d.creation.MeasureType
import com.torvinix.domain.entity.rooms.detail.room3d.points.EditablePoint
import com.torvinix.domain.entity.rooms.detail.room3d.points.PointType
import com.torvinix.domain.entity.rooms.detail.room3d.points.common.EditCommonPointPartialState
import com.torvinix.domain.entity.rooms.model3D.ElementNotifier
import com.torvinix.domain.entity.rooms.model3D.SelectedElementAndFragment
import com.torvinix.domain.repository.EditPointRepository
import com.torvinix.domain.repository.points.ElementAndFragmentRepository
import io.reactivex.Observable
import javax.inject.Inject

class EditCommonPointInteractor @Inject constructor(
    private val repository: EditPointRepository,
    private val elementAndFragmentRepository: ElementAndFragmentRepository,
    private val elementNotifier: ElementNotifier
) {

    /**
     * Any lookup error is replaced by SelectedElementAndFragment.empty, so the notifier receives
     * an empty selection and subscribers get no error.
     */
    fun sendShowElementTo3d(pointId: String): Observable<SelectedElementAndFragment> {
        return elementAndFragmentRepository.getElementAndFragmentForPoint(pointId)
            .onErrorReturnItem(SelectedElementAndFragment.empty)
            .toObservable().doOnNext { elementNotifier.accept(it) }
    }

    /**
     * concatWith subscribes to each source only after the previous one completes, so a point-types
     * source that never completes keeps the measure types and the point from loading.
     */
    fun initEdit(): Observable<EditCommonPointPartialState> {
        return loadPointTypes()
            .concatWith(loadMeasureTypes())
            .concatWith (getEditablePoint())
    }

    fun typeChanged(type: PointType): Observable<EditCommonPointPartialState> {
        return changeAttribute { it.copy(type = type) }

    }

    fun measureTypeChanged(measureType: MeasureType): Observable<EditCommonPointPartialState> {
        return changeAttribute { it.copy(measureTypeInPlan = measureType) }
    }

    fun xCoordinateChanged(value: Int): Observable<EditCommonPointPartialState> {
        return changeAttribute { it.copy(x = value) }
    }

    fun yCoordinateChanged(value: Int): Observable<EditCommonPointPartialState> {
        return changeAttribute { it.copy(y = value) }
    }

    fun commentChanged(value: String): Observable<EditCommonPointPartialState> {
        return changeAttribute { it.copy(comment = value) }
    }

    /**
     * A null height is copied into the point unchanged and not rejected here.
     */
    fun heightChanged(value: Int?): Observable<EditCommonPointPartialState> {
        return changeAttribute { it.copy(height = value) }
    }

    private fun getEditablePoint(): Observable<EditCommonPointPartialState> {
        return repository.getPointForEdit()
            .map { EditCommonPointPartialState.EditablePointLoaded(it) }
    }

    private fun loadPointTypes(): Observable<EditCommonPointPartialState> {
        return repository.getEditPointTypes()
            .map { EditCommonPointPartialState.PointTypesLoaded(it) }
    }

    private fun loadMeasureTypes(): Observable<EditCommonPointPartialState> {
        return repository.getMeasureTypes()
            .map { EditCommonPointPartialState.MeasureTypesLoaded(it) }
    }

    /**
     * Every emission of the stored point is copied through mapper, saved, and emitted. For
     * example, xCoordinateChanged(5) on a point with x=2 and y=3 saves and emits x=5 and y=3.
     */
    private fun changeAttribute(
        mapper: (EditablePoint) -> EditablePoint
    ): Observable<EditCommonPointPartialState> {
        // The copy is saved in doOnNext before the mapping that follows, so the repository already
        // holds the new values when EditablePointChanged reaches the subscriber.
        return repository.getPointForEdit()
            .map { mapper(it) }
            .doOnNext { repository.setPointAttributesChanged(it) }
            .map { EditCommonPointPartialState.EditablePointChanged(it) }
    }
}
